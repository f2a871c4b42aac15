/*
 * Describes one app package in a migration list and carries it, icon included, across Parcel
 * boundaries. writeToParcel and readFromParcel must keep the same field order, because a Parcel
 * holds values by position, not by name. The icon travels as PNG bytes preceded by their length,
 * and a length of 0 means no icon. CREATOR rebuilds instances through the Parcel constructor,
 * which sets the defaults first and then reads.
 */
package com.lge.mobilemigration.ui.vo;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MigrationVO implements Parcelable{

	/**
	 * Parcelable에 담는 내용
	 * 1. index
	 * 2. 패키지명
	 * 3. 어플리케이션 label
	 * 4. 버전코드
	 * 5. 버전네임
	 * 6. 성공한 데이터인지 확인하는 item
	 * 7. 패키지 아이콘
	 * */
	private int index;
	private String packageNm;
	private String packageLabel;
	private int packageVersionCode;
	private String packageVersionName;
	/**
	 * Kept as a String and set to "true" by every constructor before any parcel read; it travels
	 * with writeString and readString.
	 */
	private String isSuccessItem;
	private Drawable packageIcon;;
	/**
	 * Not written to the Parcel, so an unparcelled copy has priority 0.
	 */
	private int priorityNm;
	
	public MigrationVO(){
		isSuccessItem = Boolean.toString(true);
		packageIcon = null;
		priorityNm = 0;
	}
	
	/**
	 * The only constructor that takes a priority; the others leave it at 0.
	 */
	public MigrationVO(int index, int priority){
		this.index = index;
		isSuccessItem = Boolean.toString(true);
		packageIcon = null;
		priorityNm = 0;
		this.priorityNm = priority;
	}
	
	public MigrationVO(int index, String packageNm){
		this.index = index;
		isSuccessItem = Boolean.toString(true);
		packageIcon = null;
		priorityNm = 0;
		this.packageNm = packageNm;
	}
	public MigrationVO(Parcel source){
		isSuccessItem = Boolean.toString(true);
		packageIcon = null;
		priorityNm = 0;
		readFromParcel(source);
	}
	
	private void readFromParcel(Parcel source){
		index = source.readInt();
		packageNm = source.readString();
		packageLabel = source.readString();
		packageVersionCode = source.readInt();
		packageVersionName = source.readString();
		isSuccessItem = source.readString();
		// Reads the length written by writeToParcel; 0 means no icon was sent, and packageIcon
		// stays null.
		int size = source.readInt();
		if(size > 0){
			byte[] buf = new byte[size];
			// readByteArray expects the length recorded by writeByteArray to equal buf.length,
			// which holds because the same count was written just before; a 1200-byte icon leaves
			// 1200, then 1200 again with the bytes.
			source.readByteArray(buf);
			packageIcon = changeByteArrayToDrawable(buf);

		}
	
	}
	
	/**
	 * Needs a BitmapDrawable, or the cast throws ClassCastException; the quality value 100 has no
	 * effect because PNG is lossless.
	 */
	private byte[] changeDrawableToByteArray(Drawable d){
        Bitmap bitmap = ((BitmapDrawable)d).getBitmap();

        ByteArrayOutputStream boutput = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, boutput);

        byte[] buffer = boutput.toByteArray();

        return buffer;
    }
	/**
	 * Decodes the PNG bytes back into a Drawable through Drawable.createFromStream.
	 */
	private Drawable changeByteArrayToDrawable(byte[] byteArray){
		InputStream is = new ByteArrayInputStream(byteArray);
		return Drawable.createFromStream(is, "");
	}
	
	public int getPriority(){
		return priorityNm;
	}
	
	
	public int getIndex(){
		return index;
	}
	public void setIndex(int index){
		this.index = index;
	}
	public String getPackageNm(){
		return packageNm;
	}
	public void setPackageNm(String packageNm){
		this.packageNm = packageNm;
	}
	public String getPackageLabel(){
		return packageLabel;
	}
	public void setPackageLabel(String packageLabel){
		this.packageLabel = packageLabel;
	}
	public int getPackageVersionCode(){
		return packageVersionCode;
	}
	public void setPackageVersionCode(int packageVersionCode){
		this.packageVersionCode = packageVersionCode;
	}
	public String getPackageVersionName(){
		return packageVersionName;
	}
	public void setPackageVersionName(String packageVersionName){
		this.packageVersionName = packageVersionName;
	}
	public String getIsSuccessItem(){
		return isSuccessItem;
	}
	public void setIsSuccessItem(String isSuccessItem){
		this.isSuccessItem = isSuccessItem;
	}
	public Drawable getPackageIcon(){
		return packageIcon;
	}
	public void setPackageIcon(Drawable packageIcon){
		this.packageIcon = packageIcon;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.index);
		dest.writeString(this.packageNm);
		dest.writeString(this.packageLabel);
		dest.writeInt(this.packageVersionCode);
		dest.writeString(this.packageVersionName);
		dest.writeString(this.isSuccessItem);
		// A null icon is written as a single 0, so the reader skips the byte array.
		if(packageIcon != null){
			byte[] buf = changeDrawableToByteArray(this.packageIcon);
			dest.writeInt(buf.length);
			dest.writeByteArray(buf);
		}else{
			dest.writeInt(0);
		}
		

	}
	
	public static final Parcelable.Creator<MigrationVO> CREATOR = new Parcelable.Creator<MigrationVO>() { 
		public MigrationVO createFromParcel(Parcel in) { 
			return new MigrationVO(in);
		} 

		public MigrationVO[] newArray(int size) { 
			return new MigrationVO[size];
		} 
	};

}
