/*
 * Same shape as DbCommonlocTrace with its own names: an int _idp, two doubles, four strings, a
 * Bitmap, three ints, a long and a counter _contlec, each with an unchecked getter and setter. As
 * in that class, the fields are package-private and can be read or written directly from the same
 * package.
 */
package it.guido.android.pr02.alberigps;

import android.graphics.Bitmap;

public class DbCustomlocTrace {

	/**
	 * The fields follow the constructor argument order exactly, so a caller that swaps two
	 * same-typed arguments gets no error, only wrong values.
	 */
	int  		_idp;
	double 		_pal1;
	double 		_pal2;
	String 		_pal3;
	String 		_pal4;
	String 		_pal5;
	String 		_pal6;
	/**
	 * Stores the caller's Bitmap reference, not a separate image, so the object shares it with
	 * whoever passed it.
	 */
	Bitmap 		_pal7;
	int  		_pal8;  
	int  		_pal9;
	int  		_pal10;
	long  		_pal11;
	/**
	 * No constructor assigns this counter; it starts at 0 and changes only through setContlec.
	 */
	int         _contlec;
 
    // Empty constructor
    public DbCustomlocTrace(){
         
    }
    // constructor
    public DbCustomlocTrace(int idp, double pal1, double pal2, String pal3, String pal4, String pal5,
    				 String pal6, Bitmap pal7, int pal8, int pal9, int pal10, long pal11){
        // Fills every field but _contlec, with _idp supplied by the caller.
        this._idp 			= idp;
 	     this._pal1        = pal1;
 	     this._pal2        = pal2;
        this._pal3       = pal3;
        this._pal4      = pal4;
 	     this._pal5          = pal5;
 	     this._pal6          = pal6;
 	     this._pal7          = pal7;
        this._pal8          = pal8;
        this._pal9          = pal9;
        this._pal10          = pal10;
        this._pal11          = pal11;
    }
     
    // constructor
    public DbCustomlocTrace(double pal1,  double pal2, String pal3, String pal4, String pal5,
    				 String pal6, Bitmap pal7, int pal8, int pal9, int pal10, long pal11){
   	     // Without an idp argument, _idp keeps the default 0 until setIDP is called.
   	     this._pal1        = pal1;
   	     this._pal2        = pal2;
        this._pal3       = pal3;
        this._pal4      = pal4;
   	     this._pal5          = pal5;
   	     this._pal6          = pal6;
   	     this._pal7          = pal7;
        this._pal8          = pal8;
        this._pal9          = pal9;
        this._pal10          = pal10;
        this._pal11          = pal11;
    }
    /**
     * Gives 0 when the object came from the constructor without idp and setIDP was never used.
     */
    public int getIDP(){
        return this._idp;
    }
     
    // setting id
    public void setIDP(int idp){
        this._idp = idp;
    }
     
    public double getPal1(){
        return this._pal1;
    }
     
    public void setPal1(double pal1){
        this._pal1 = pal1;
    }
     
    public double getPal2(){
        return this._pal2;
    }
     
    public void setPal2(double pal2){
        this._pal2 = pal2;
    }
    public String getPal3(){
        return this._pal3;
    }
     
    public void setPal3(String pal3){
        this._pal3 = pal3;
    }
     
    public String getPal4(){
        return this._pal4;
    }
     
    public void setPal4(String pal4){
        this._pal4 = pal4;
    }
    public String getPal5(){
        return this._pal5;
    }
     
    public void setPal5(String pal5){
        this._pal5 = pal5;
    }
     
    public String getPal6(){
        return this._pal6;
    }
     
    public void setPal6(String pal6){
        this._pal6 = pal6;
    }
    public Bitmap getPal7(){
        return this._pal7;
    }
     
    public void setPal7(Bitmap pal7){
        this._pal7 = pal7;
    }
    public int getPal8(){
        return this._pal8;
    }
     
    public void setPal8(int pal8){
        this._pal8 = pal8;
    }
    public int getPal9(){
        return this._pal9;
    }
     
    public void setPal9(int pal9){
        this._pal9 = pal9;
    }
    public int getPal10(){
        return this._pal10;
    }
     
    public void setPal10(int pal10){
        this._pal10 = pal10;
    }
    public long getPal11(){
        return this._pal11;
    }
     
    public void setPal11(long pal11){
        this._pal11 = pal11;
    }
    public int getContlec(){
        return this._contlec;
    }
    public void setContlec(int contlec){
        this._contlec = contlec;
    }
 }
