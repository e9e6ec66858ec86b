/*
 * Parcelable byte-array holder passed across binder calls, with helpers that pack an Integer or
 * Long into little-endian bytes and read them back from an offset. It tracks the byte count apart
 * from the array. In the parcel form that count comes first, followed by the bytes, or 0 alone
 * when empty.
 */
package android.service.lachesis;

import android.os.Parcel;
import android.os.Parcelable;

public class ByteBuffer implements Parcelable{
	public byte[] buffer;
	
	private int length=0;
	
	public ByteBuffer(byte[] value){
		this.setBuffer(value);
	}
	
	public ByteBuffer(){
		
	}
	
	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] value) {
		if(value == null){
			this.length = 0;
			buffer=new byte[0];
		}else{
			this.length = value.length;
			this.buffer = value;
		}
	}
	
	/**
	 * Byte i holds bits 8i to 8i+7, so 0x0102L gives 02 01 00 00 00 00 00 00.
	 */
	public void setBuffer(Long value){
		this.length=8;
		buffer=new byte[this.length];
		for(int i=0;i<8;i++){ 
			buffer[i] = (byte)(value>>>(i*8)); 
		}
	}
	
	/**
	 * Returns null unless 8 bytes remain from the offset; reading the highest index first reverses
	 * setBuffer(Long).
	 */
	public Long parseLong(int begingIndex){
		if(this.length-begingIndex>=8){
			long temp=0;
			for(int i=7;i>-1;i--){ 
				temp<<=8;
				temp |= (buffer[i+begingIndex]&0xff); 
			}
			
			return temp;
		}
		return null;
	}
	
	public void setBuffer(Integer value){
		this.length=4;
		buffer=new byte[this.length];
		for(int i=0;i<4;i++){
			buffer[i] = (byte)(value>>>(i*8)); 
		}
	}
	
	/**
	 * Same scheme as parseLong, over 4 bytes.
	 */
	public Integer parseInteger(int begingIndex){
		if(this.length-begingIndex>=4){
			int temp=0;
			for(int i=3;i>-1;i--){				
				temp <<=8;
				temp |= (buffer[i+begingIndex]&0xff);
			}
			
			return temp;
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A length of 0 leaves buffer untouched, so an instance built from a parcel keeps a null
	 * buffer when empty.
	 */
	public void readFromParcel(Parcel source){
		length = source.readInt();
		if(length > 0){
			buffer=new byte[length];
			source.readByteArray(buffer);
		}
	}
	
	private ByteBuffer(Parcel source) {
		readFromParcel(source);
	}
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if(length > 0 && buffer != null){
			dest.writeInt(length);
			dest.writeByteArray(buffer);
		}else{
			// readFromParcel always expects a length
			dest.writeInt(0);
		}
	}
	public static final Parcelable.Creator<ByteBuffer> CREATOR = new Parcelable.Creator<ByteBuffer>(){

		@Override
		public ByteBuffer createFromParcel(Parcel source) {
			return new ByteBuffer(source);
		}

		@Override
		public ByteBuffer[] newArray(int size) {
			return new ByteBuffer[size];
		}
		
	};

}
