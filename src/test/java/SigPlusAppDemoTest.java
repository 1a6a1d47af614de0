/*
 * Starts SigPlusAppDemo the way main does, through reflection on its private static library loader
 * and its private config method, and then drives it with synthetic AWT events on the event
 * dispatch thread. The Demo subclass records the exit code so that a test can check it and keep
 * using the same window. Helpers find components by a depth-first search, press buttons, release
 * keys and draw one stroke on the signature pad. cerrarDialogo polls from another thread for a
 * modal dialog, closes it and reads its message. It must be started before the action that opens
 * the dialog, because a modal call does not return until the dialog is dismissed. Windows are
 * tracked in ventanas and disposed after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SigPlusAppDemoTest {

	/**
	 * Each test gets a fresh directory that is removed afterwards, so files written by one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every window built by iniciar, kept so that cerrar can dispose it even when an assertion
	 * fails partway through a test.
	 */
	private final List<Demo> ventanas = new ArrayList<Demo>();

	/**
	 * La aplicacion con la salida anotada en vez de System.exit
	 */
	static class Demo extends SigPlusAppDemo {
		private static final long serialVersionUID = 1L;
		/**
		 * Stays null until exit is called, so null after an action means the application did not
		 * try to quit.
		 */
		Integer salida;

		@Override
		protected void exit(int returnValue) {
			// The code is only recorded and the JVM keeps running, so the same window can take
			// further actions after an exit.
			salida = returnValue;
		}
	}

	@After
	public void cerrar() {
		// @After also runs after a failed test, so windows never pile up across tests.
		for (Demo demo : ventanas)
			demo.dispose();
	}

	/**
	 * Arranca como main(): librerias nativas, ventana y configuracion
	 */
	private Demo iniciar(String... args) throws Exception {
		Method cargar = SigPlusAppDemo.class.getDeclaredMethod("cargarLibrerias");
		cargar.setAccessible(true);
		// The null target works only because cargarLibrerias is static.
		cargar.invoke(null);
		Demo demo = new Demo();
		ventanas.add(demo);
		// Sin gestor de ventanas, el tamano inicial que llega tarde del servidor X pisaria el de config
		new Robot().waitForIdle();
		Method config = SigPlusAppDemo.class.getDeclaredMethod("config", String[].class);
		config.setAccessible(true);
		// The array is cast to Object so that invoke passes it as config's single String[]
		// argument instead of spreading its elements as separate arguments.
		config.invoke(demo, (Object) args);
		// Lets layout and sizing settle before the tests read sigObj's size or whether it is
		// showing.
		new Robot().waitForIdle();
		return demo;
	}

	private static void enEdt(Runnable r) throws Exception {
		// Blocks until the task has run, so assertions made afterwards see its effects; it throws
		// if called from the dispatch thread itself.
		EventQueue.invokeAndWait(r);
	}

	/**
	 * Searches depth-first in component order and returns the first match, or null if nothing
	 * matches; the children of a matching container are not searched.
	 */
	private static Component buscar(Container c, Predicate<Component> condicion) {
		for (Component hijo : c.getComponents()) {
			Component encontrado = condicion.test(hijo) ? hijo : hijo instanceof Container ? buscar((Container) hijo, condicion) : null;
			if (encontrado != null)
				return encontrado;
		}
		return null;
	}

	private static void pulsar(Demo demo, String etiqueta) throws Exception {
		Button b = (Button) buscar(demo, c -> c instanceof Button && ((Button) c).getLabel().equals(etiqueta));
		// Dispatching an ActionEvent to a Button reaches its action listeners in the same way as a
		// click, without needing screen coordinates.
		enEdt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, etiqueta)));
	}

	private static void tecla(Component c, int codigo) throws Exception {
		KeyEvent ke = new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, codigo, KeyEvent.CHAR_UNDEFINED);
		// Only the first key listener is called, and only its keyReleased method, so keyboard
		// focus plays no part.
		enEdt(() -> c.getKeyListeners()[0].keyReleased(ke));
	}

	/**
	 * Una linea horizontal con el mouse por el medio del panel de firma
	 */
	private static void firmar(Demo demo) throws Exception {
		Component pad = demo.sigObj;
		int y = pad.getHeight() / 2;
		enEdt(() -> {
			// The press and drag points are the ends of the line; for example, a 300x100 pad gets
			// a stroke from (10,50) to (290,50) through the centre pixel that the tests sample.
			pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_PRESSED, 0, 0, 10, y, 1, false, MouseEvent.BUTTON1));
			pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_DRAGGED, 0, 0, pad.getWidth() - 10, y, 1, false, MouseEvent.BUTTON1));
			pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_RELEASED, 0, 0, pad.getWidth() - 10, y, 1, false, MouseEvent.BUTTON1));
		});
	}

	/**
	 * Espera el dialogo modal, lo cierra y entrega su mensaje
	 */
	private static CompletableFuture<String> cerrarDialogo() {
		return CompletableFuture.supplyAsync(() -> {
			// Up to 200 polls 50 ms apart, about 10 seconds in all; if no dialog appears, the
			// result is null.
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing()) {
						JOptionPane panel = (JOptionPane) buscar(w, c -> c instanceof JOptionPane);
						// Disposing the dialog lets the modal call that is blocked on the other
						// thread return.
						w.dispose();
						return String.valueOf(panel.getMessage());
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt stops the polling, and the result is then null.
					break;
				}
			}
			return null;
		});
	}

	@Test
	public void inicioDejaLosArchivosEnLaCarpetaIndicadaOEnLaDeTrabajo() throws Exception {
		File carpeta = new File(tmp.getRoot(), "nueva/firmas");
		// The path is wrapped in double quotes, and the test expects them to be removed and the
		// missing parent folders to be created.
		Demo demo = iniciar("\"" + carpeta.getPath() + "\"");
		assertTrue(carpeta.isDirectory());
		assertEquals(new File(carpeta, "imagenFirma.jpg").getAbsolutePath(), demo.imageFileName);
		assertEquals(new File(carpeta, "firma.sig").getAbsolutePath(), demo.signFileName);
		assertEquals("Captura Firma - Acme Sistemas", demo.getTitle());
		assertTrue(demo.sigObj.isShowing());

		String trabajo = System.getProperty("user.dir");
		// With no arguments, the files go to the working directory.
		assertEquals(new File(trabajo, "imagenFirma.jpg").getAbsolutePath(), iniciar().imageFileName);
	}

	@Test
	public void demasiadosParametrosMuestraErrorYSaleConUno() throws Exception {
		// Started first, because config shows the modal error and would not return until the
		// dialog is closed.
		CompletableFuture<String> mensaje = cerrarDialogo();
		Demo demo = iniciar(tmp.getRoot().getPath(), "otra");
		assertTrue(mensaje.get().startsWith("Demasiados parametros"));
		assertEquals(Integer.valueOf(1), demo.salida);
	}

	@Test
	public void continuarGuardaImagenYFirmaYSaleConCero() throws Exception {
		Demo demo = iniciar(tmp.getRoot().getPath());
		firmar(demo);
		pulsar(demo, "Continuar");
		BufferedImage imagen = ImageIO.read(new File(tmp.getRoot(), "imagenFirma.jpg"));
		assertEquals(demo.sigObj.getWidth(), imagen.getWidth());
		assertEquals(demo.sigObj.getHeight(), imagen.getHeight());
		// The low byte is the blue channel; white is 255, so a value below 128 at the centre means
		// the stroke was saved, and the threshold allows for JPEG loss.
		assertTrue((imagen.getRGB(imagen.getWidth() / 2, imagen.getHeight() / 2) & 0xff) < 128);
		File firma = new File(tmp.getRoot(), "firma.sig");
		assertTrue(firma.length() > 0);
		assertEquals(Integer.valueOf(0), demo.salida);

		// La misma firma con otra clave en la configuracion se cifra distinto
		byte[] conClaveFija = Files.readAllBytes(firma.toPath());
		System.setProperty("firma.clave", "clave de esta instalacion");
		try {
			pulsar(demo, "Continuar");
		} finally {
			// Cleared in finally so that later tests save with the default key even if the save
			// fails.
			System.clearProperty("firma.clave");
		}
		assertFalse(Arrays.equals(conClaveFija, Files.readAllBytes(firma.toPath())));
	}

	@Test
	public void sinPoderEscribirLaFirmaMuestraErrorYSigueAbierta() throws Exception {
		// A directory with the file's name makes writing the .sig file fail.
		assertTrue(tmp.newFolder("firma.sig").isDirectory());
		Demo demo = iniciar(tmp.getRoot().getPath());
		firmar(demo);
		CompletableFuture<String> mensaje = cerrarDialogo();
		// Enter on the pad triggers the same save as Continuar.
		tecla(demo.sigObj, KeyEvent.VK_ENTER);
		assertTrue(mensaje.get().startsWith("Error guardando el archivo SIG"));
		assertNull(demo.salida);

		// Tampoco sale con exito si no se puede escribir la imagen
		tmp.newFolder("otra", "imagenFirma.jpg");
		Demo sinImagen = iniciar(new File(tmp.getRoot(), "otra").getPath());
		firmar(sinImagen);
		mensaje = cerrarDialogo();
		pulsar(sinImagen, "Continuar");
		assertTrue(mensaje.get().startsWith("Error guardando el archivo de imagen"));
		assertNull(sinImagen.salida);
	}

	@Test
	public void limpiarBorraLaFirma() throws Exception {
		Demo demo = iniciar(tmp.getRoot().getPath());
		firmar(demo);
		pulsar(demo, "Limpiar");
		pulsar(demo, "Continuar");
		BufferedImage imagen = ImageIO.read(new File(tmp.getRoot(), "imagenFirma.jpg"));
		// After Limpiar, every pixel must be near white; the threshold of 200 allows for JPEG
		// noise.
		for (int x = 0; x < imagen.getWidth(); x++)
			for (int y = 0; y < imagen.getHeight(); y++)
				assertTrue((imagen.getRGB(x, y) & 0xff) > 200);
	}

	@Test
	public void salirEscapeYCerrarLaVentanaSalenConUno() throws Exception {
		Demo demo = iniciar(tmp.getRoot().getPath());
		pulsar(demo, "Salir");
		assertEquals(Integer.valueOf(1), demo.salida);

		// Reset so that each check sees only the code from its own action.
		demo.salida = null;
		tecla(demo.sigObj, KeyEvent.VK_ESCAPE);
		assertEquals(Integer.valueOf(1), demo.salida);

		demo.salida = null;
		// WINDOW_CLOSING is the event a window manager sends when the close button is used.
		enEdt(() -> demo.dispatchEvent(new WindowEvent(demo, WindowEvent.WINDOW_CLOSING)));
		assertEquals(Integer.valueOf(1), demo.salida);
	}
}
