/*
 * Static helpers for the app: reading and writing private files as UTF-8, taking the text of the
 * first matching XML element with entity escaping undone, and decoding an image resource at a
 * reduced power-of-two sample size.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Utils {
	/**
	 * Nested alias of the insertion-ordered map, so callers can also name it Utils.OrderedMap.
	 */
	public static class OrderedMap extends app.util.OrderedMap {
	}

	/* Contenido de un archivo privado de la app, o "" si no se puede leer */
	public static String readFile(String fileName, Context context) {
		try (FileInputStream in = context.openFileInput(fileName)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			return "";
		}
	}

	/**
	 * Replaces the whole file in private mode; returns true once written and false on any
	 * IOException.
	 */
	public static boolean writeFile(String fileName, String content, Context context) {
		try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/* Texto entre <tag> y </tag> (la primera aparicion), o "" si no esta */
	public static String extractTagValue(String xml, String tag) {
		try {
			return extractTagValueOrThrow(xml, tag);
		} catch (Exception ex) {
			return "";
		}
	}

	public static String extractTagValueOrThrow(String xml, String tag) throws Exception {
		if (xml == null) {
			throw new Exception("Sin contenido");
		}
		String open = "<" + tag + ">";
		int start = xml.indexOf(open);
		// The closing tag is searched for only after the opening one, so "<a></a><a>x</a>" gives
		// the empty text of the first element; a missing opening tag leaves end at -1.
		int end = start < 0 ? -1 : xml.indexOf("</" + tag + ">", start + open.length());
		if (end < 0) {
			throw new Exception("No se encontro la etiqueta " + tag);
		}
		return unescapeXml(xml.substring(start + open.length(), end));
	}

	public static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		// The ampersand is escaped first, so the ampersands of the entities added afterwards are
		// not escaped a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	static String unescapeXml(String value) {
		// &amp; is undone last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/* Carga un recurso de imagen reducido para no exceder reqWidth x reqHeight */
	public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass only reads the bounds into outWidth and outHeight; no pixels are
		// decoded.
		BitmapFactory.decodeResource(res, resId, options);
		int sample = 1;
		// The sample doubles while the halved size still covers both requested sides: 1000x800 at
		// 300x300 goes to 2 (500x400) and stops before 4 (250x200).
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
