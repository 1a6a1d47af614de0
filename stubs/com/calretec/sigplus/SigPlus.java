/*
 * Reemplazo de com.calretec.sigplus.SigPlus, la libreria de la tableta de firmas, y de la
 * tableta misma, que aqui no hay. Escrito desde las llamadas de SigPlusAppDemo: el mouse
 * sobre el panel es el lapiz mientras la tableta esta encendida.
 */
package com.calretec.sigplus;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SigPlus extends Canvas {

	private static final long serialVersionUID = 1L;

	private final List<List<Point>> trazos = new ArrayList<List<Point>>();
	private String comPort;
	private String model;
	private boolean encendida;
	private int imageXSize;
	private int imageYSize;
	private MessageDigest autoKey;
	private byte[] clave;
	private int encryptionMode;

	public SigPlus() {
		setBackground(Color.WHITE);
		MouseAdapter lapiz = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (encendida) {
					trazos.add(new ArrayList<Point>());
					mouseDragged(e);
				}
			}

			public void mouseDragged(MouseEvent e) {
				if (encendida && !trazos.isEmpty()) {
					trazos.get(trazos.size() - 1).add(e.getPoint());
					repaint();
				}
			}
		};
		addMouseListener(lapiz);
		addMouseMotionListener(lapiz);
	}

	/**
	 * Here the port is only stored and never used, since there is no device; the real library uses
	 * it to reach the tablet.
	 */
	public void setTabletComPort(String comPort) {
		this.comPort = comPort;
	}

	public void setTabletModel(String model) {
		this.model = model;
	}

	/**
	 * 1 enciende la tableta, 0 la apaga
	 */
	public void setTabletState(int state) {
		encendida = state == 1;
	}

	public void clearTablet() {
		trazos.clear();
		repaint();
	}

	public void paint(Graphics g) {
		dibujar((Graphics2D) g, 1, 1);
	}

	private void dibujar(Graphics2D g, double sx, double sy) {
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(2));
		for (List<Point> trazo : trazos) {
			Point anterior = trazo.get(0);
			for (Point p : trazo) {
				g.drawLine((int) (anterior.x * sx), (int) (anterior.y * sy), (int) (p.x * sx), (int) (p.y * sy));
				anterior = p;
			}
		}
	}

	public void setImageXSize(int size) {
		imageXSize = size;
	}

	public void setImageYSize(int size) {
		imageYSize = size;
	}

	/**
	 * Imagen de la firma en negro sobre blanco, escalada desde el tamano del panel
	 */
	public BufferedImage sigImage() {
		BufferedImage image = new BufferedImage(imageXSize, imageYSize, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, imageXSize, imageYSize);
		dibujar(g, (double) imageXSize / Math.max(getWidth(), 1), (double) imageYSize / Math.max(getHeight(), 1));
		g.dispose();
		return image;
	}

	public void autoKeyStart() {
		try {
			autoKey = MessageDigest.getInstance("SHA-256");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setAutoKeyData(String data) {
		autoKey.update(data.getBytes(StandardCharsets.UTF_8));
	}

	public void autoKeyFinish() {
		clave = Arrays.copyOf(autoKey.digest(), 16);
	}

	/**
	 * 1 cifra con la clave lo que escribe exportSigFile, 0 lo escribe plano
	 */
	public void setEncryptionMode(int mode) {
		encryptionMode = mode;
	}

	/**
	 * Escribe los puntos de los trazos, un trazo por linea
	 */
	public boolean exportSigFile(String fileName) {
		StringBuilder sb = new StringBuilder();
		for (List<Point> trazo : trazos) {
			for (Point p : trazo)
				sb.append(p.x).append(',').append(p.y).append(' ');
			sb.append('\n');
		}
		byte[] datos = sb.toString().getBytes(StandardCharsets.UTF_8);
		try {
			if (encryptionMode == 1) {
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clave, "AES"));
				datos = cipher.doFinal(datos);
			}
		} catch (GeneralSecurityException e) {
			return false;
		}
		try (OutputStream out = new FileOutputStream(fileName)) {
			out.write(datos);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
