/*
 * Mutable record with an int id, two doubles, four strings, a Bitmap, three ints, a long and a
 * separate int counter. Each field has a getter and a setter that read or write it directly, with
 * no checks. The fields are package-private, so code in the same package can also reach them
 * without going through the accessors.
 */
package it.guido.android.pr02.alberigps;

import android.graphics.Bitmap;

public class DbCommonlocTrace {

	/**
	 * The numbered fields match the constructor arguments one to one, in the same order. Each
	 * holds whatever the caller passes, including null for the strings and the Bitmap.
	 */
	int  		_id;
	double 		_par1;
	double 		_par2;
	String 		_par3;
	String 		_par4;
	String 		_par5;
	String 		_par6;
	/**
	 * Only the reference is stored, so any change made to that Bitmap elsewhere shows through
	 * here.
	 */
	Bitmap   	_par7;
	int  		_par8;
	int  		_par9;
	int  		_par10;
	long     	_par11;
	/**
	 * No constructor sets this field, so it stays 0 until setContrec is called.
	 */
	int         _contrec;
 
    // Empty constructor
    public DbCommonlocTrace(){
         
    }
    // constructor
    public DbCommonlocTrace(int id, double par1, double par2, String par3, String par4, String par5,
    				 String par6, Bitmap par7, int par8, int par9, int par10, long par11){
        // Assigns every field except _contrec, taking the id from the caller.
        this._id 			= id;
 	     this._par1        = par1;
 	     this._par2        = par2;
        this._par3        	= par3;
        this._par4          = par4;
 	     this._par5          = par5;
 	     this._par6          = par6;
 	     this._par7        = par7;
        this._par8          = par8;
        this._par9          = par9;
        this._par10          = par10;
        this._par11          = par11;
    }
     
    // constructor
    public DbCommonlocTrace(double par1, double par2, String par3, String par4, String par5,
    				 String par6, Bitmap par7, int par8, int par9, int par10, long par11){
   	     // Leaves _id at the int default of 0 until setID is called.
   	     this._par1        = par1;
   	     this._par2        = par2;
        this._par3        	= par3;
        this._par4          = par4;
   	     this._par5          = par5;
   	     this._par6          = par6;
   	     this._par7        = par7;
        this._par8          = par8;
        this._par9          = par9;
        this._par10          = par10;
        this._par11          = par11;
    }
    /**
     * Returns 0 for an object built without an id and never passed to setID.
     */
    public int getID(){
        return this._id;
    }
     
    // setting id
    public void setID(int id){
        this._id = id;
    }
     
    public double getPar1(){
        return this._par1;
    }
     
    public void setPar1(double par1){
        this._par1 = par1;
    }
     
    public double getPar2(){
        return this._par2;
    }
     
    public void setPar2(double par2){
        this._par2 = par2;
    }
    public String getPar3(){
        return this._par3;
    }
     
    public void setPar3(String par3){
        this._par3 = par3;
    }
     
    public String getPar4(){
        return this._par4;
    }
     
    public void setPar4(String par4){
        this._par4 = par4;
    }
    public String getPar5(){
        return this._par5;
    }
     
    public void setPar5(String par5){
        this._par5 = par5;
    }
     
    public String getPar6(){
        return this._par6;
    }
     
    public void setPar6(String par6){
        this._par6 = par6;
    }
    public Bitmap getPar7(){
        return this._par7;
    }
     
    public void setPar7(Bitmap par7){
        this._par7 = par7;
    }
    public int getPar8(){
        return this._par8;
    }
     
    public void setPar8(int par8){
        this._par8 = par8;
    }
    public int getPar9(){
        return this._par9;
    }
     
    public void setPar9(int par9){
        this._par9 = par9;
    }
    public int getPar10(){
        return this._par10;
    }
     
    public void setPar10(int par10){
        this._par10 = par10;
    }
    public long getPar11(){
        return this._par11;
    }
     
    public void setPar11(long par11){
        this._par11 = par11;
    }
    public int getContrec(){
        return this._contrec;
    }
    public void setContrec(int contrec){
        this._contrec = contrec;
    }
 }
