/*
 * Holds one friend's Facebook id, name, image, sex, mode and matching, connection and message
 * fields.
 */
package com.nordevan.beeech;

import android.graphics.Bitmap;

public class FriendsData {
	
	String mFbId;
	String mName;
	Bitmap mImage;
	String mSex;
	String mMatchingMode;
	String mPicture_url;
	String mConnection;
	String mMessage;
	
	int mMode;
	
	/**
	 * Field-by-field copy; the Bitmap reference is shared with the original.
	 */
	public FriendsData copy()
	{
		FriendsData frienddata = new FriendsData();
		frienddata.mFbId	= mFbId;
		frienddata.mName	= mName;
		frienddata.mImage	= mImage;
		frienddata.mSex		= mSex;
		frienddata.mMode	= mMode;
		frienddata.mPicture_url = mPicture_url;
		frienddata.mMessage = mMessage;
		frienddata.mMatchingMode = mMatchingMode;
		frienddata.mConnection = mConnection;

		return frienddata;
	}
}
