// Stand-in for ZBar's Android binding (ImageScanner): the native ZBar library is not here, so the
// scan is done by ZXing (com.google.zxing:core) on the frame's luminance, EAN-13 and QR codes.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {

	private final MultiFormatReader lector = new MultiFormatReader();
	private SymbolSet resultados = new SymbolSet();

	public ImageScanner() {
		Map<DecodeHintType, Object> pistas = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		pistas.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.QR_CODE));
		pistas.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		lector.setHints(pistas);
	}

	// ZXing recorre la imagen a su manera: la densidad de ZBar no le hace falta
	public void setConfig(int simbolo, int config, int valor) {
	}

	// Número de códigos leídos (0 ó 1); el texto queda en getResults()
	public int scanImage(Image imagen) {
		resultados = new SymbolSet();
		int ancho = imagen.ancho, alto = imagen.alto;
		String texto = leer(imagen.datos, ancho, alto);
		if (texto == null) {
			// ZBar lee también códigos de barras en vertical: se prueba el fotograma girado 90º
			byte[] girado = new byte[ancho * alto];
			for (int y = 0; y < alto; y++)
				for (int x = 0; x < ancho; x++)
					girado[x * alto + (alto - 1 - y)] = imagen.datos[y * ancho + x];
			texto = leer(girado, alto, ancho);
		}
		if (texto != null)
			resultados.simbolos.add(new Symbol(texto));
		return resultados.simbolos.size();
	}

	public SymbolSet getResults() {
		return resultados;
	}

	private String leer(byte[] luminancia, int ancho, int alto) {
		try {
			PlanarYUVLuminanceSource fuente = new PlanarYUVLuminanceSource(luminancia, ancho, alto, 0, 0, ancho, alto, false);
			Result r = lector.decodeWithState(new BinaryBitmap(new HybridBinarizer(fuente)));
			return r.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			lector.reset();
		}
	}
}
