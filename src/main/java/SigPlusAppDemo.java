import com.calretec.sigplus.SigPlus;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.Beans;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class SigPlusAppDemo extends Frame {

	private static final long serialVersionUID = 1L;

	SigPlus sigObj = null;

	Thread eventThread;

	String imageFileName = null;
	String signFileName = null;

	private static final String SIGUSB = "SigUsb";
	private static final String RXTXSERIAL = "rxtxSerial";

	/**
	 * Main de ejecucion
	 */
	public static void main(String[] args) {
		cargarLibrerias();
		SigPlusAppDemo demo = new SigPlusAppDemo();
		demo.config(args);
	}

	/**
	 * Intenta cargar las librerias nativas, si no funciona entonces se van a buscar en el JAR
	 */
	private static void cargarLibrerias() {
		try {
			System.loadLibrary(RXTXSERIAL);
			System.loadLibrary(SIGUSB);
		}
		catch(UnsatisfiedLinkError e) {
			loadFromJar();
		}
	}

	/**
	 * Carga las librerias desde el Jar al directorio temporal y fuerza la recarga del property que tiene las rutas donde buscar las dll
	 */
	private static void loadFromJar() {
		String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		System.out.println("PROCESSOR_ARCHITECTURE: " + arch);

		// Any architecture not ending in "64" is treated as 32 bits. If the variable is unset,
		// arch is null and this line throws NullPointerException.
		boolean is32 = !arch.endsWith("64");
		System.out.println("Arquitectura detectada: " + (is32 ? "32 bits" : "64 bits"));

		//Crea un directorio temporal para las librerias
		String path = "AC_" + new Date().getTime();
		// The temp directory path is concatenated without a separator, so the result depends on
		// java.io.tmpdir ending with one.
		String dirName = System.getProperty("java.io.tmpdir") + path;
		File dir = new File(dirName);
		if (!dir.exists())
			dir.mkdirs();

		//Se agrega el directorio temporal a las rutas donde carga las librerias
		String currentLibPath =  System.getProperty("java.library.path");
		// The separator is ';', so this entry is only meaningful on Windows, which matches the
		// .dll names and the PROCESSOR_ARCHITECTURE variable used here.
		System.setProperty("java.library.path", (currentLibPath + ";"+dir.getAbsolutePath() ));

		//Se fuerza en la recarga de las librerias, haciendo que el classloader identifique las nuevas
		try {
			// Clearing the cached sys_paths field makes the class loader rebuild its search path
			// from java.library.path on the next load, so the temp directory appended above is
			// seen; without it the new value is ignored. Any failure here is only printed, and
			// loading continues with System.load on absolute paths.
			Field fieldSysPath = ClassLoader.class.getDeclaredField( "sys_paths" );
			fieldSysPath.setAccessible( true );
			fieldSysPath.set( null, null );
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// Se cargan las librerias nativas
		loadLib(dir, RXTXSERIAL, is32);
		loadLib(dir, SIGUSB, is32);
	}

	/**
	 * Carga la libreria indicada en la ruta
	 * @param dir
	 * @param name
	 * @param is32
	 */
	private static void loadLib(File dir, String name, boolean is32) {
		// Example: for "SigUsb" on 32 bits the resource is "SigUsb_32.dll", written out as
		// "SigUsb.dll"; on 64 bits both names are "SigUsb.dll".
		final String source = name + (is32 ? "_32" : "") + ".dll";
		final String target = name + ".dll";

		InputStream in = null;
		try {
			in = SigPlusAppDemo.class.getResourceAsStream(source);

			if (in == null) {
				JOptionPane.showMessageDialog(null, "No se encuentra la libreria: " + source , "Error de librerias", JOptionPane.ERROR_MESSAGE);
				// A missing resource only shows a dialog; the library stays unloaded and later
				// SigPlus calls may fail.
				return;
			}

			File fileOut = new File(dir, target);

			copyFiles(in, fileOut);

			in.close();

			// The library is loaded only after the stream is fully copied and closed. A failed copy
			// throws into the catch below, so a partial or missing file is never loaded.
			System.load(fileOut.getAbsolutePath());

		} catch (Exception e) {

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			e.printStackTrace();

			JOptionPane.showMessageDialog(null, "No se pudo copiar la libreria: " + source
					+ "\n"
					+ " Excepcion: " + sw.toString()
					, "Error de librerias", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copia los archivos de origen a destino
	 * @param in
	 * @param fileOut
	 */
	private static void copyFiles(InputStream in, File fileOut) throws IOException {
		// The output stream is closed on every path, and a failed copy is thrown to the caller.
		try (OutputStream outStream = new FileOutputStream(fileOut)) {
			byte[] buffer = new byte[8192];
			int bytesRead;

			while ((bytesRead = in.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
			}
		}
	}

	/**
	 * Configura los archivos de salida y el SigPlus
	 * @param args
	 */
	private void config(String[] args) {
		if (args.length > 1) {
			JOptionPane.showMessageDialog(this, "Demasiados parametros. Solo se puede especificar una ruta donde se dejaran los archivos. O ninguna y se dejaran en la carpeta de trabajo.", "Error de parametrizacion", JOptionPane.ERROR_MESSAGE);
			exit(1);
		}
		String pathName = null;

		if (args.length == 1) {
			pathName = args[0];
			// Quotes are stripped so a path passed with literal quote characters still resolves.
			pathName = pathName.replaceAll("\"", "");
		}
		else {
			pathName = System.getProperty("user.dir");
		}

		File dir = new File(pathName);
		if (!dir.exists())
			dir.mkdirs();

		imageFileName = new File(dir, "imagenFirma.jpg").getAbsolutePath();
		signFileName = new File(dir, "firma.sig").getAbsolutePath();

		// The tablet is turned off while port and model are set, and is turned on again only after
		// the window is visible.
		sigObj.setTabletState(0);

		// This overrides the "COM1" set in the constructor; the last value before
		// setTabletState(1) is the one used.
		sigObj.setTabletComPort("HID1");

		sigObj.setTabletModel("SignatureGem1X5");

		setSize(400,150);

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(this);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

		//Se posiciona al centro
		setLocationRelativeTo(null);

		setVisible(true);

		try {
			// Throwable is caught because a missing or failed native library shows up as an Error,
			// not an Exception.
			sigObj.setTabletState(1);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, "No fue posible inicializar el dispositivo", "Error de inicializacion", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Ventana principal
	 */
	public SigPlusAppDemo() {
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		this.setLayout(gbl);

		Panel controlPanel = new Panel();
		final Button clearButton = new Button("Limpiar");
		controlPanel.add(clearButton);
		controlPanel.setBackground(Color.DARK_GRAY);

		final Button saveSigButton = new Button("Continuar");
		controlPanel.add(saveSigButton);
		saveSigButton.setFocusable(true);

		final Button exitButton = new Button("Salir");
		controlPanel.add(exitButton);

		//Escucha para permitir el enter en los botones
		final KeyListener listener = new KeyListener() {

			@Override
			public void keyTyped(KeyEvent ke) {
			}

			@Override
			public void keyReleased(KeyEvent ke) {
				//Enter
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					//Limpiar
					if (getFocusOwner() == clearButton)
						sigObj.clearTablet();
					//Salir
					else if (getFocusOwner() == exitButton)
						exit(1);
					//Continuar
					else
						guardarArchivosDeFirma();
				}
				//Escape
				else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
					exit(1);
			}

			@Override
			public void keyPressed(KeyEvent ke) {
			}
		};

		try {
			ClassLoader cl = SigPlus.class.getClassLoader();
			// Beans.instantiate runs in this try, so a failure here or in a later step shows the
			// error and exits with 1 before config uses sigObj.
			sigObj = (SigPlus) Beans.instantiate(cl, "com.calretec.sigplus.SigPlus");

			setConstraints(sigObj, gbl, gc, 0, 0, GridBagConstraints.REMAINDER, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 5, 5, 5);
			add(sigObj, gc);
			setConstraints(controlPanel, gbl, gc, 0, 1, GridBagConstraints.REMAINDER, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0, 0, 0, 0);
			add(controlPanel, gc);

			sigObj.setSize(100,100);

			sigObj.clearTablet();

			setTitle("Captura Firma - Acme Sistemas");

			exitButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {

					exit(1);
				}
			});

			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					exit(1);
				}
			});

			clearButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					sigObj.clearTablet();
				}
			});

			saveSigButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					guardarArchivosDeFirma();
				}
			});

			exitButton.addKeyListener(listener);
			saveSigButton.addKeyListener(listener);
			controlPanel.addKeyListener(listener);
			clearButton.addKeyListener(listener);
			controlPanel.addKeyListener(listener);
			sigObj.addKeyListener(listener);

			setVisible(true);

			//Se pone el foco en el boton siguiente
			saveSigButton.requestFocusInWindow();

			sigObj.setTabletModel("SignatureGem1X5");
			sigObj.setTabletComPort("COM1");

		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "No fue posible crear el panel de firma", "Error de inicializacion", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			exit(1);
		}
	}

	/**
	 * Funcion de salida
	 * @param returnValue
	 */
	protected void exit(int returnValue) {
		// The tablet is turned off before exiting; if sigObj was never created, the process just
		// exits.
		if (this.sigObj != null)
			sigObj.setTabletState(0);

		System.exit(returnValue);
	}

	/**
	 * Generacion de archivos de firma
	 */
	protected void guardarArchivosDeFirma() {
		// The image is sized to the component's current pixel size, so the saved JPEG matches what
		// is shown on screen.
		sigObj.setImageXSize(sigObj.getWidth());
		sigObj.setImageYSize(sigObj.getHeight());

		//Se crea el archivo de la imagen
		BufferedImage image = sigObj.sigImage();
		File outputfile = new File(imageFileName);
		try (FileOutputStream outStream = new FileOutputStream(outputfile)) {
			// A failed image write shows a dialog and the window stays open, as with the SIG below.
			ImageIO.write(image, "jpg", outStream);
		} catch (IOException e1) {
			JOptionPane.showMessageDialog(this, "Error guardando el archivo de imagen de la firma en la ruta: " + imageFileName, "Error de escritura", JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
			return;
		}

		//Se crea el archivo binario "SIG" cifrado
		boolean blnExport = false;
		// The key is derived from the data given between autoKeyStart and autoKeyFinish, taken from
		// the setting firma.clave (-Dfirma.clave=...); unset, it keeps the former fixed data. The
		// key must be set before setEncryptionMode and exportSigFile.
		sigObj.autoKeyStart();
		sigObj.setAutoKeyData(System.getProperty("firma.clave", "Sample Encryption Data"));
		sigObj.autoKeyFinish();
		sigObj.setEncryptionMode(1);

		blnExport = sigObj.exportSigFile(signFileName);
		if (!blnExport) {
			JOptionPane.showMessageDialog(this, "Error guardando el archivo SIG de la firma en la ruta: " + signFileName, "Error de escritura", JOptionPane.ERROR_MESSAGE);
		}
		else
			exit(0);
	}

	/**
	 * Configuracion del panel
	 * @param comp
	 * @param gbl
	 * @param gc
	 * @param gridx
	 * @param gridy
	 * @param cols
	 * @param rows
	 * @param wx
	 * @param wy
	 * @param align
	 * @param fill
	 * @param T
	 * @param L
	 * @param B
	 * @param R
	 */
	private void setConstraints(Component comp, GridBagLayout gbl,
								GridBagConstraints gc, int gridx, int gridy, int cols, int rows, int wx, int wy,
								int align, int fill, int T, int L, int B, int R) {
		gc.gridx = gridx;
		gc.gridy = gridy;
		gc.gridwidth = cols;
		gc.gridheight = rows;
		gc.weightx = wx;
		gc.weighty = wy;
		gc.anchor = align;
		gc.fill = fill;
		gc.insets = new Insets(T, L, B, R);
		gbl.setConstraints(comp, gc);
	}
}
