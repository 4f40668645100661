/*
 * Holds the app-wide constants and helpers: a debug flag, a log tag, server endpoint URLs built
 * from one replaceable base, a SHA-1 hex digest, and simple dialogs. The progress dialog lives in
 * one static field, so each show first dismisses the one before it and only one can be open at a
 * time.
 */
package com.nordevan.beeech;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilitys {

	public static final boolean Debug = BuildConfig.DEBUG;
	public static final String TAG_LOG = "beeech";

	// beeechサーバーのアドレス（設定 beeech.server で変更できる）
	private static final String BEEECH_SERVER = System.getProperty("beeech.server", "http://www.beeech.net/api/");
	/**
	 * Each endpoint is the base plus a path segment, so the base must end with a slash. The base
	 * is read once, when the class initializes, so the property has to be set before Utilitys is
	 * first used.
	 */
	public static final String BEEECH_STATUS = BEEECH_SERVER + "status";
	public static final String BEEECH_REGIST = BEEECH_SERVER + "regist";
	public static final String BEEECH_MEMBERLIST = BEEECH_SERVER + "memberlist";
	public static final String BEEECH_CONREQ = BEEECH_SERVER + "conreq";
	public static final String BEEECH_CONDEL = BEEECH_SERVER + "condel";
	public static final String BEEECH_MATCHLIST = BEEECH_SERVER + "matchlist";
	public static final String BEEECH_MATCHOPEN = BEEECH_SERVER + "matchopen";
	public static final String BEEECH_LOVELETTER = BEEECH_SERVER + "loveletter";

	/**
	 * Keeps a reference to the Context the dialog was built with until DissmissProgressDialog
	 * clears it.
	 */
	private static ProgressDialog progressDialog;

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The text is encoded as UTF-8 and hashed to 20 bytes. "%02x" turns each byte into two
		// lowercase hex digits, zero-padded and unsigned: 0x0a gives "0a" and -1 gives "ff". The
		// result is always 40 characters.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public static void ShowProgressDialog(Context context) {
		// Closes any earlier dialog first, so a second show does not leave the first one on screen
		// with no reference left to dismiss it.
		DissmissProgressDialog();
		progressDialog = new ProgressDialog(context);
		// The dialog cannot be cancelled, so it stays up until code calls DissmissProgressDialog.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void DissmissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The field is cleared even when the dialog was not showing, so a finished dialog is never
		// reused.
		progressDialog = null;
	}

	public static void ShowErrorDialog(Context context, String message) {
		// A null listener on OK means the button only closes the alert.
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}
}
