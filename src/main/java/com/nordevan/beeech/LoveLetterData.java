/*
 * Holds one love-letter sender's id, sex and birthday text, and copy() returns a new instance with
 * the same three values.
 */
package com.nordevan.beeech;

public class LoveLetterData {
	/**
	 * ユーザーID
	 */
	String mFbId;
	/**
	 * 性別
	 */
	String mSex;
	/**
	 * 誕生日
	 */
	String mBirthDay;

	public LoveLetterData copy() {
		LoveLetterData loveLetterData = new LoveLetterData();
		loveLetterData.mFbId = this.mFbId;
		loveLetterData.mSex = this.mSex;
		loveLetterData.mBirthDay = this.mBirthDay;
		return loveLetterData;
	}
}
