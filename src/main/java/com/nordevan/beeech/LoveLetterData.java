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
		LoveLetterData LoveLetterData = new LoveLetterData();
		LoveLetterData.mFbId = this.mFbId;
		LoveLetterData.mSex = this.mSex;
		LoveLetterData.mBirthDay = this.mBirthDay;
		return LoveLetterData;
	}
}
