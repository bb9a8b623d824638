package com.galbelor.dinoturno;

public interface ServiceInterface {

	/**
	 * The operation code that identifies the corresponding method in the web
	 * service.
	 */
	public static final int Operation_GetComprobarNumero = 1;
	public static final int Operation_GetMarcador = 2;
	public static final int Operation_GetMapaNegocios = 3;
	public static final int Operation_PostPedirNumero = 4;
	public static final int Operation_PostBorrarNumero = 5;
	
	/**
	 * Method called once the call to the web service has ended.
	 * 
	 * @param result
	 *            Object with the result of the call to the web service.
	 * @param operation
	 *            The operation code it carried out.
	 */
	public void Request(String result, int operation,int Http_Status_Code);
	

}
