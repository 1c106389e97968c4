/*
 * Java bridge to a native codec library that is loaded once when the class is first used; encode
 * and decode pass caller-supplied byte arrays straight to native routines.
 */
package com.dalrino;

public class NuOneCodec {

	static {
		System.loadLibrary("Dalrino_NuOneCodec");
	}
	
	public NuOneCodec(){
		DecodeInitial((short) 320);
	}
	
	public void encode(byte[] src, byte[] desc){
		EncodeProcess(src,desc);
	}
	
	public void decode(byte[] src, byte[] desc){
		DecodeProcess(src,desc);
	}
	
	public native void EncodeInitial(short desc_buffer_size);
	
	public native void DecodeInitial(short desc_buffer_size);
	
	public native void EncodeProcess(byte[] src, byte[] desc);
	
	public native void DecodeProcess(byte[] src, byte[] desc);
}
