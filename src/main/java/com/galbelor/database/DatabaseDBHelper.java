package com.galbelor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseDBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	/**
	 * Nombre de la base de datos
	 * */
	private static final String DATABASE_NAME = "hiperdino_db";
	private static final String PACKAGE_NAME = "com.galbelor.hiperdino";

	/**
	 * Ruta donde se almacena la base de datos en el dispositivo
	 * */
	private static final String DATABASE_PATH = "/data/data/" + PACKAGE_NAME
			+ "/databases/";

	private Context myContext;

	public DatabaseDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		myContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		DatabaseTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		DatabaseTable.onUpgrade(database, oldVersion, newVersion);
	}

	public void scratch(SQLiteDatabase database) {
		DatabaseTable.scratch(database);
	}

	/**
	 * Copiar base de datos de la carpeta assets al directorio que se recien se
	 * ha creado en el dispositivo
	 * 
	 * @throws IOException
	 * */
	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();

		if (!dbExist) {
			File dirFile = new File(DATABASE_PATH);

			if (!dirFile.exists()) {
				dirFile.mkdir();
			}
			this.getReadableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Comprobar si la base de datos existe en el dispositivo para evitar
	 * copiarla cada vez que se abre la aplicacion.
	 * 
	 * @return true si existe, false si no existe
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;

		try {
			String myPath = DATABASE_PATH + DATABASE_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// base de datos no disponible
		}

		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB == null ? false : true;
	}

	/**
	 * Copiar la base de la carpeta assets a la carpeta del dispositivo
	 * */
	private void copyDataBase() throws IOException {
		// Abrir la base de datos local como flujo de entrada
		InputStream myInput = myContext.getAssets().open(DATABASE_NAME);

		// Ruta a la base de datos vacia
		String outFileName = DATABASE_PATH + DATABASE_NAME;

		// Abrir la base de datos vacia como salida
		OutputStream myOutput = new FileOutputStream(outFileName);

		// Transferir bytes desde el archivo de entrada al archive de salida
		byte[] buffer = new byte[1024];
		int length;

		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Cerrar los streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

}
