/*
 * Converts objects to and from JSON of the shape {"SimpleName":[{"field":"value",...}]} by
 * reflection over public String fields. jsonToObject reads the class name from the top key and
 * resolves it with ClassFinder inside the app's own packages.
 */
package com.lge.mobilemigration.utils;

import android.content.Context;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public static String objectToJson(Object obj) {
		Class<?> clazz = null;
		Field[] fields = null;
		String classStr = obj.getClass().getName();
		JSONObject jsonObjMain = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonList = new JSONObject();
		try {
			clazz = Class.forName(classStr);
			fields = clazz.getFields();

			for (Field field : fields) {
				String fieldStr = field.getName();
				// Every public field must hold a String; any other type throws ClassCastException
				// here, and the method then returns an empty string.
				String valueStr = (String) field.get(obj);
				jsonList.put(fieldStr, valueStr);
			}

			jsonArray.put(0, jsonList);
			jsonObjMain.put(clazz.getSimpleName(), jsonArray);

			return jsonObjMain.toString();

		} catch (Exception e) {
			MMLog.e("Exception!");
			return "";
		}
	}

	public static Object jsonToObject(Context context, String jsonStr) {
		Class<?> clazz = null;
		Field[] fields = null;
		Object obj = null;

		if (jsonStr != null) {

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);

				// Only the first key names the class; an empty object makes names() null, which
				// ends in the catch that returns null.
				String className = (String) jsonObj.names().get(0);

				clazz = ClassFinder.findClassBySimpleName(context, className);
				if (clazz != null) {
					obj = clazz.newInstance();
					fields = clazz.getFields();

					JSONArray jsonArray = jsonObj.getJSONArray(clazz.getSimpleName());

					// Array elements are applied in turn, so a later element overwrites fields set
					// by an earlier one.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject values = jsonArray.getJSONObject(i);
						for (Field field : fields) {
							try {
								// A missing key is logged and skipped, and that field keeps its
								// value.
								String valueStr = values.getString(field.getName());
								field.set(obj, valueStr);
							} catch (JSONException je) {
								if (field.getName() != null) {
									MMLog.w("none no data set fields : " + field.getName());
								}
								je.printStackTrace();
							}
						}
					}
				} else {
					MMLog.e("nothing found: class");
				}
			} catch (Exception e) {
				MMLog.e("no json format!!!");
				return null;
			}

		} else {
			MMLog.e("Couldn't get json to obj");
		}
		return obj;
	}

	static class ClassFinder {
		private static final String[] searchPackages = new String[] { "", ".utils", ".wifi", ".service.interfaces" };

		/**
		 * Finds a class by its simple name, searching sub-packages of the application package.
		 * 
		 * @return class, or null if none is found
		 */
		public static Class<?> findClassBySimpleName(Context context, String simpleName) {
			// Tries the app package root, then the utils, wifi and service.interfaces subpackages,
			// and keeps the first class that loads; null if none does.
			Class<?> clazz = null;
			String pkgName = context.getPackageName();
			for (String pkg : searchPackages) {
				try {
					clazz = Class.forName(pkgName + pkg + "." + simpleName);
					break;
				} catch (Exception e) {
					// try the next package
				}
			}
			return clazz;
		}
	}

}
