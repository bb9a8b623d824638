package com.galbelor.hiperdino;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Button;
import android.widget.TextView;

import com.galbelor.libraries.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static app-wide state shared by every screen. Nothing here is synchronized, and the values last
 * only as long as the process.
 */
public class DatosDino {

	public static String ip = "192.168.1.100";
	static String baseURLEcommerce = "http://dev.tienda.example/tienda_web/mobile/index/";
	static String baseURLDino = "http://dev.tienda.example/backofficews/web/";
	
	static String userServer = "dev";
	static String passServer = "YOUR_SERVER_PASSWORD";

	static String correoContacto = "soporte@tienda.example";

	static String urlAbout = "http://www.tienda.example";

	static String urlRealidadAumentada = "market://details?id=com.jftcomunicacion.hiperdinorealidad";

	static String paqueteHiperdino = "com.galbelor.hiperdino";

	static String paqueteRealidadAumentada = "com.jftcomunicacion.hiperdinorealidad";

	/**
	 * These lists are static, so they keep their contents across activity restarts until the
	 * process is killed.
	 */
	static ArrayList<DatosCategorias> Categorias = new ArrayList<DatosCategorias>();
	
	static ArrayList<DatosProductos> Productos = new ArrayList<DatosProductos>();

	static ArrayList<DatosProductos> productosListado = new ArrayList<DatosProductos>();
		
	// ArrayList con los datos de búsqueda que nos llegan (por producto, categoría, marca, etc.), lo hemos creado 
	// para poder volver a ver los datos filtrados.
	
	static ArrayList<DatosProductos> ProductosBuscador = new ArrayList<DatosProductos>();
	
	static ArrayList<DatosProductos> Ofertas = new ArrayList<DatosProductos>();
	
	static ArrayList<ArrayList<DatosProductos>> TodosProductos = new ArrayList<ArrayList<DatosProductos>>();

	/**
	 * Filled in memory. DatosCarrito.guardarCarritoCache writes it to the "carrito" key through
	 * editorCarrito, so editorCarrito must be set before the cart is first changed.
	 */
	static ArrayList<DatosCarrito> Carrito = new ArrayList<DatosCarrito>();

	static DatosCarrito datCarrito = new DatosCarrito();

	static int totalArticulos = 0;

	/**
	 * Kept as a running total by DatosCarrito, so it can drift from the real sum if the list is
	 * changed directly.
	 */
	static double totalCompra = 0.0;

	/**
	 * Left null until some screen assigns it.
	 */
	static ArrayList<ArrayList<DatosCategorias>> UltimasCategoriasAccedidas;
	// Almacenaremos el número de última marca a la que se accedio, para poder
	// moverse luego por los otros productos de la lista de esa última.
	static String posicionUltimaMarca;
	//id de la última categoría a la que se accedió
	static String idUltimaCategoria;
	
	static boolean flag_iniciaListaCompra = false; //Comando para iniciar la lista de la compra
	static boolean flag_volvemosDeDetalleProductoListado = false; //Variable para dejar la lista sin cambios al volver del detalle de productos
	static boolean flag_volvemosDeDetalleProductoOtro = false; //Variable para volver de otros que no sean de Listado al buscador sin cambios
	static boolean flag_volverAlMenu = false;
	
	static String estadoVistaMarcas;	
	
	// CodigoLeido almacenará el último código de barras leído
	static String codigoLeido;
	// Nombres de los ficheros de preferencias
	static String Configuracion = "Configuracion";
	/**
	 * The two preference file names must stay the same, or the values saved earlier are no longer
	 * found.
	 */
	static String SharedMainMenu = "HiperDino";

	static int posTab = 0; //Variable comando para saber en que pestaña del layout principal estamos
	
	static ArrayList<Character> barraLateral = new ArrayList<Character>();

	static FragmentTransaction fragmentTransaction;
	static FragmentManager fragmentManager;

	static long time_vibration = 500;

	// Producto seleccionado para mostrar su detalle al ir al detalle de productos
	static DatosProductos productoSeleccionado;

	// Altura Cabecera sobre la que alinear los dialogos
	static ArrayList<Integer> elementosCabecera;

	//lista de la compra con la información del producto seleccionado para la lista de la compra 
	static ListaCompraMain listaCompraMain;

	static File path;

	static boolean inConfiguration = false;

	static boolean inDetalleProducto = false;

	static boolean inListado = false;


	///////////////////////////////////////////////////////////////////////
	///////////// // Inicio Sección Notificaciones Varias //////////////////
	///////////////////////////////////////////////////////////////////////
	
	// 1 = activada, 0 = desactivada
	static int notificacionesOfertas = 0;
	static int notificacionesProductos = 0;
	static int suscripcionNewsletter = 0;
	
	static String clave;
	/**
	 * Raised by Configuracion whenever a switch changes.
	 */
	static boolean flag_guardarConfiguracion = false;
	static boolean flag_guardarToken = false;
	static boolean flag_tokenAlmacenado = false;
	static boolean flag_catalogoCargado = false;
	static boolean flag_descargarImagenesOfertas = false;
	
	//Flag para almacenar en la memoria cache lo recibido de los servidores.
	static boolean flag_guardarEnCache = false;
	//Flag para indicar que la información se toma de la cache.
	static boolean flag_recuperarDeCache = true;
	
	//Esta flag dice siempre si parado en la calegoría o en la subcategoría.
	static boolean flag_estamosEnCategorias = true;
	//Esta flag sería para los detalles de productos que nos mueven por las marcas, cuando editemos la lista y
	//decidamos el producto, solo que saca otros productos de la misma marca.
	static boolean flag_detalleProductosMarcas = false;
	
	///////////////////////////////////////////////////////////////////////
	///////////// // Fin Sección Notificaciones Varias //////////////////
	///////////////////////////////////////////////////////////////////////

	static Button atras; //Botón Atras MainActivity
	
	///////////////////////////////////////////////////////////////////////
	////////// Inicio Sección Provisional Supermercados Hiperdino /////////
	///////////////////////////////////////////////////////////////////////

	//Variable para guardar el producto seleccionado para poderlo enviar a otras aplicaciones
    //productoHiperdino = nombre del producto de Hiperdino
	static String productoHiperdino;

	//Variable para guardar el precio del Producto Hiperdino si la comparación se ha realizado correctamente
	//precioHiperdino = precio del producto Hiperdino
	static String precioHiperdino;
	
	/**
	 * Left null until assigned.
	 */
	static HashMap<String, String> listaCompetidores;
	
	//Variable provisional para identificar el Hiper
	static String codigoTiendaHiperdino;
	
	/**
	 * Left null until assigned.
	 */
	static Map<String, ArrayList<DatosProductos>> map;
	
	//Nuevo Comparador ean de código de barras
	static ComparadorPreciosBarCode Comparador; 
	
	// Guarda el último Post leído por el usuario
	static Post post;
	
	// Utility para saber la versión de sistema Android y otras Utilidades.
	public static Utility util;
	
	// TexView de totalCarrito cabecera
	static TextView compraTotal;
	// TexView de totalCarrito pantalla "Lista de la Compra" total total
	static TextView compraTotalCabecera;
	/**
	 * Static references to views keep their activity alive after it is destroyed, and they are
	 * only valid while that activity's layout is on screen.
	 */
	static TextView pagoFinal;
	//Botón carrito de la Compra cabecera
	static Button totalCarrito;
	/**
	 * Left null until assigned.
	 */
	static MainMenu mainMenu;
	
	static SharedPreferences guardarCarrito; 
	/**
	 * Must be created from guardarCarrito before any cart method runs.
	 */
	static SharedPreferences.Editor editorCarrito;

	///////////////////////////////////////////////////////////////////////
	////////// Fin Sección Provisional Supermercados Hiperdino /////////
	///////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////
	////////// Inicio Sección Autenticación Usuario /////////
	///////////////////////////////////////////////////////////////////////

	//////////// VARIABLES GLOBALES DE USUARIO /////////////////
	static String correoUsuario;
	/**
	 * Left null until the user signs in or is otherwise assigned.
	 */
	static String nombreUsuario;
	
	//////////// FIN VARIABLES GLOBALES DE USUARIO /////////////////
	
	//////////// INICIO Sección Recomendar Productos ////////////
	static TextView dinitosTotal;
	//Numero de dinitos de envio para recomendar el producto a nuestro amigo o compañero de trabajo.
	static int dinitosEnvio;
	
	//////////// FIN Sección Recomendar Productos ////////////
	
	///////////////////////////////////////////////////////////////////////
	////////// Fin Sección Autenticación Usuario /////////
	///////////////////////////////////////////////////////////////////////
	
	public static ImageLoader imageLoader; // Para cargar imágenes en memoria rápidamente tanto destacadas como las de detalle de producto
	
	//COMANDO PARA WEBSERVICE
	public static WebServiceDino ws; //ws = WebService
	/**
	 * Holds a second WebServiceDino next to ws, so calls started from Main do not share ws.
	 */
	public static WebServiceDino wsmain; //wsmain = WebService usada desde Main
}
