package com.galbelor.reemplazo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servidor de reemplazo de los servicios que llama la app (tienda, backoffice, API de turnos e
 * imágenes), para las pruebas y el ejemplo de arranque. Atiende en 127.0.0.1:8089 y calcula cada
 * respuesta a partir de los ficheros de stubs/server/datos y de lo que recibe. El estado vive en
 * memoria; reiniciar() lo vuelve a cargar.
 */
public class ServidorReemplazo {

	/** 8089, el puerto de las URLs de imagen del catálogo; la propiedad "reemplazo.puerto" lo cambia. */
	public static final int PUERTO = Integer.getInteger("reemplazo.puerto", 8089);
	/** Para DatosDino.ip: Imprimibles cambia "localhost" por ella en las URLs de las imágenes. */
	public static final String IP = "127.0.0.1";
	public static final String URL_BASE = "http://" + IP + ":" + PUERTO + "/";
	/** DatosDino.baseURLEcommerce */
	public static final String URL_TIENDA = URL_BASE + "tienda/";
	/** DatosDino.baseURLDino */
	public static final String URL_BACKOFFICE = URL_BASE + "backoffice/";
	/** DatosGlobales.urlBase */
	public static final String URL_TURNOS = URL_BASE + "turnos-api/";

	private static ServidorReemplazo instancia;

	private HttpServer servidor;
	private ExecutorService hilos;
	private final File carpeta = new File("stubs/server/datos");

	// Estado cargado de los ficheros de datos
	private JSONArray categorias, productos;
	private JSONObject datosTienda, ofertas, imprimibles, precios;
	private ColaTurnos cola;
	// Token y ajustes de push recibidos, por dispositivo
	private final Map<String, JSONObject> tokensPush = new LinkedHashMap<String, JSONObject>();

	/** Arranca el servidor, o devuelve el que ya está en marcha en esta JVM. */
	public static synchronized ServidorReemplazo iniciar() throws IOException {
		if (instancia == null) {
			ServidorReemplazo s = new ServidorReemplazo();
			s.reiniciar();
			s.servidor = HttpServer.create(new InetSocketAddress(IP, PUERTO), 0);
			s.hilos = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "servidor-reemplazo");
				t.setDaemon(true);
				return t;
			});
			s.servidor.setExecutor(s.hilos);
			s.servidor.createContext("/", s::atender);
			s.servidor.start();
			instancia = s;
		}
		return instancia;
	}

	public static synchronized void detener() {
		if (instancia != null) {
			instancia.servidor.stop(0);
			instancia.hilos.shutdownNow();
			instancia = null;
		}
	}

	/** Vuelve a cargar los ficheros de datos y olvida turnos y tokens. */
	public synchronized void reiniciar() throws IOException {
		try {
			File fCatalogo = new File(carpeta, "catalogo.json");
			JSONObject catalogo = fCatalogo.exists() ? leer("catalogo.json") : new JSONObject();
			categorias = catalogo.has("categorias") ? catalogo.getJSONArray("categorias") : new JSONArray();
			productos = catalogo.has("productos") ? catalogo.getJSONArray("productos") : new JSONArray();
			datosTienda = leer("tienda.json");
			ofertas = leer("ofertas.json");
			imprimibles = leer("imprimibles.json");
			precios = leer("precios.json");
			cola = new ColaTurnos(leer("negocios.json"));
			tokensPush.clear();
		} catch (JSONException e) {
			throw new IOException("Datos del servidor de reemplazo no válidos", e);
		}
	}

	// ---- Lo que usan las pruebas y el ejemplo de arranque ----

	/** El mostrador del lineal llama al siguiente número; devuelve el nuevo número actual. */
	public int llamarSiguiente(String idLinea) {
		return cola.llamarSiguiente(idLinea);
	}

	public void ponerLineaActiva(String idLinea, boolean activa) {
		cola.ponerActiva(idLinea, activa);
	}

	/** Número del turno del dispositivo, o null si no tiene. */
	public String numeroDe(String idDispositivo) {
		return cola.numeroDe(idDispositivo);
	}

	/** Lo recibido en notificacionPush ("pushNotification"), por idDevice (o tokenPush si no hay). */
	public synchronized Map<String, JSONObject> tokensPush() {
		return new LinkedHashMap<String, JSONObject>(tokensPush);
	}

	// ---- Peticiones ----

	private void atender(HttpExchange ex) throws IOException {
		String ruta = ex.getRequestURI().getPath();
		String metodo = ex.getRequestMethod();
		String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (ruta.startsWith("/imagenes/") && ruta.endsWith(".png")) {
				enviar(ex, 200, "image/png", png(ruta));
			} else if (ruta.startsWith("/tienda/")) {
				tienda(ex, ruta.substring(8), cuerpo);
			} else if (ruta.startsWith("/backoffice/")) {
				backoffice(ex, ruta.substring(12), cuerpo);
			} else if (ruta.startsWith("/turnos-api/")) {
				turnos(ex, metodo, ruta.substring(12).split("/"), cuerpo);
			} else {
				json(ex, 404, new JSONObject().put("error", "noEncontrado"));
			}
		} catch (Exception e) {
			json(ex, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
		}
	}

	private void tienda(HttpExchange ex, String op, String cuerpo) throws Exception {
		JSONArray lista = new JSONArray();
		if (op.equals("getCategories")) {
			lista = categorias;
		} else if (op.equals("getOfferProducts")) {
			for (int i = 0; i < productos.length(); i++) {
				if (enOferta(productos.getJSONObject(i))) {
					lista.put(productos.getJSONObject(i));
				}
			}
		} else if (op.equals("getproductscategory")) {
			String familia = new JSONObject(cuerpo).getString("id");
			for (int i = 0; i < productos.length(); i++) {
				if (familia.equals(productos.getJSONObject(i).optString("familia"))) {
					lista.put(productos.getJSONObject(i));
				}
			}
		} else {
			json(ex, 404, new JSONObject().put("error", "noEncontrado"));
			return;
		}
		json(ex, 200, lista);
	}

	private void backoffice(HttpExchange ex, String op, String cuerpo) throws Exception {
		String[] p = op.split("/");
		if (op.equals("getDinitos")) {
			json(ex, 200, new JSONArray().put(new JSONObject().put("dinitos_minimos", datosTienda.getString("dinitos_minimos"))));
		} else if (op.equals("imprimibles")) {
			json(ex, 200, imprimibles);
		} else if (op.startsWith("ofertas/provincia/") && p.length == 3) {
			JSONArray lista = new JSONArray();
			JSONArray catalogos = ofertas.optJSONArray(p[2]);
			for (int i = 0; catalogos != null && i < catalogos.length(); i++) {
				JSONObject c = catalogos.getJSONObject(i);
				// Las imágenes viajan como texto JSON
				lista.put(new JSONObject().put("Id", c.getString("Id")).put("Descripcion", c.getString("Descripcion"))
					.put("Imagenes", c.getJSONArray("Imagenes").toString()));
			}
			json(ex, 200, lista);
		} else if (op.startsWith("precios/codigoBarras/") && p.length == 7) {
			precio(ex, p[2], p[4], p[6]);
		} else if (op.equals("notificacionPush")) {
			JSONObject push = new JSONObject(cuerpo).getJSONObject("pushNotification");
			synchronized (this) {
				tokensPush.put(push.has("idDevice") ? push.getString("idDevice") : push.optString("tokenPush"), push);
			}
			json(ex, 200, new JSONObject().put("pushNotification", push));
		} else {
			json(ex, 404, new JSONObject().put("error", "noEncontrado"));
		}
	}

	private void precio(HttpExchange ex, String ean, String lat, String lng) throws Exception {
		JSONObject zona = precios.getJSONObject("zona");
		double la, lo;
		try {
			la = Double.parseDouble(lat);
			lo = Double.parseDouble(lng);
		} catch (NumberFormatException e) {
			la = lo = Double.NaN;
		}
		if (!(la >= zona.getDouble("latMin") && la <= zona.getDouble("latMax")
				&& lo >= zona.getDouble("lngMin") && lo <= zona.getDouble("lngMax"))) {
			json(ex, 200, new JSONObject().put("ubicacionNoValida", "La ubicación " + lat + "," + lng + " está fuera de la zona"));
			return;
		}
		JSONArray competidores = precios.getJSONObject("precios").optJSONArray(ean);
		if (competidores == null) {
			json(ex, 200, "[]");
			return;
		}
		String descripcion = ean;
		for (int i = 0; i < productos.length(); i++) {
			if (ean.equals(productos.getJSONObject(i).optString("ean"))) {
				descripcion = productos.getJSONObject(i).getString("name");
			}
		}
		JSONObject articulo = new JSONObject()
			.put("Hiperdino", new JSONObject().put("descripcion", descripcion))
			.put("Competidores", competidores.toString());
		json(ex, 200, new JSONObject().put(ean, articulo));
	}

	private void turnos(HttpExchange ex, String metodo, String[] p, String cuerpo) throws Exception {
		JSONObject r = null;
		int estado = 200;
		if (p.length == 1 && p[0].equals("negocios")) {
			r = cola.negocios();
		} else if (p.length == 1 && p[0].equals("turnos") && metodo.equals("POST")) {
			JSONObject t = new JSONObject(cuerpo).getJSONObject("turnoapp");
			r = cola.pedirNumero(t.optString("idusuarioapp"), t.optString("bidinegocio"));
		} else if (p.length == 2 && p[0].equals("turnos") && metodo.equals("GET")) {
			r = cola.turnoDe(p[1]);
		} else if (p.length == 4 && p[0].equals("turnos") && p[2].equals("bidinegocios") && metodo.equals("DELETE")) {
			estado = cola.borrar(p[1], p[3]) ? 204 : 404;
		} else if (p.length == 2 && p[0].equals("turnomarcadors")) {
			r = cola.marcador(p[1]);
		}
		if (estado == 204) {
			enviar(ex, 204, null, null);
		} else if (r == null) {
			json(ex, 404, new JSONObject().put("error", "noEncontrado"));
		} else {
			json(ex, estado, r);
		}
	}

	// ---- Ayudas ----

	private static boolean enOferta(JSONObject producto) {
		try {
			return Double.parseDouble(producto.optString("special_price", "0")) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private JSONObject leer(String nombre) throws IOException, JSONException {
		// Las URLs de imagen de los datos nombran el 8089: se reparten con el puerto de este servidor
		return new JSONObject(new String(Files.readAllBytes(new File(carpeta, nombre).toPath()), StandardCharsets.UTF_8)
			.replace("localhost:8089/", "localhost:" + PUERTO + "/"));
	}

	/** Imagen de relleno de un color sacado de la ruta, para cada URL de imagen que se reparte. */
	private static byte[] png(String ruta) throws IOException {
		BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		int color = (ruta.hashCode() & 0x7F7F7F) | 0x606060;
		for (int x = 0; x < 160; x++) {
			for (int y = 0; y < 160; y++) {
				img.setRGB(x, y, color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, int estado, Object json) throws IOException {
		enviar(ex, estado, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void enviar(HttpExchange ex, int estado, String tipo, byte[] datos) throws IOException {
		if (tipo != null) {
			ex.getResponseHeaders().set("Content-Type", tipo);
		}
		ex.sendResponseHeaders(estado, datos == null ? -1 : datos.length);
		if (datos != null) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(datos);
			}
		}
		ex.close();
	}
}
