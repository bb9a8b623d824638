// Stand-in for ZBar's Android binding (Image): a camera frame to scan; only "Y800" (one grey byte
// per pixel, row by row) is read, which is also the start of an NV21 preview frame.
package net.sourceforge.zbar;

public class Image {

	final int ancho;
	final int alto;
	final String formato;
	byte[] datos;

	public Image(int ancho, int alto, String formato) {
		this.ancho = ancho;
		this.alto = alto;
		this.formato = formato;
	}

	public void setData(byte[] datos) {
		this.datos = datos;
	}
}
