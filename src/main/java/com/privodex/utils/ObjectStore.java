/*
 * Persists a serializable object to a named file in the app's private storage and reads it back
 * with Java serialization. Errors are printed, not thrown: saveObject returns nothing, and
 * loadObject returns null on failure.
 */
package com.privodex.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectStore {
	public static void saveObject(Context context, Object object, String fileName)
	{
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier contents of the file.
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(object);
			fos.getFD().sync();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// Closing the ObjectOutputStream also closes fos, so fos is closed directly only when
			// the wrapper was never created.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	public static Object loadObject(Context context, String fileName)
	{
		ObjectInputStream in = null;
		FileInputStream fis = null;
		Object object = null;
		try {
			// A missing file is treated as no saved object and is not printed; null is returned.
			fis = context.openFileInput(fileName);
			in = new ObjectInputStream(fis);
			object = in.readObject();
		} catch (FileNotFoundException e) {
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return object;
	}
}
