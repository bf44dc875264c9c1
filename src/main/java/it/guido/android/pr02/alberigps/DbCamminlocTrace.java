package it.guido.android.pr02.alberigps;

import android.graphics.Bitmap;

/**
 * Definizione struttura dati Cammino e concezione oggetto JAVA
 */
public class DbCamminlocTrace {
	
    // variables
	int _idt;
	/**
	 * All fields are package-private. An instance made with the empty constructor holds 0 in
	 * numeric fields and null in the strings and the bitmap.
	 */
	long _pat1;
	String _pat2;
	String _pat3;
	double _pat4;
	double _pat5;
	double _pat6;
	double _pat7;
	float _pat8;
	long _pat9;
	long _pat10;
	Bitmap _pat11;

	// Empty constructor
	public DbCamminlocTrace(){
		
	}
	
	// constructor completo record
	public DbCamminlocTrace(int trackId, long timestamp, String pat2, String pat3, double pat4, double pat5, 
    		double pat6, double pat7, float pat8, long pat9, long pat10, Bitmap pat11){
        this._idt = trackId;
		// pat1 holds the value passed as timestamp; getPat1 and setPat1 read and write it.
		this._pat1 = timestamp;
		this._pat2 = pat2;
        this._pat3 = pat3;
        this._pat4 = pat4;
        this._pat5 = pat5;
        this._pat6 = pat6;
        this._pat7 = pat7;
        this._pat8 = pat8;
        this._pat9 = pat9;
        this._pat10 = pat10;
        this._pat11 = pat11;
    }
    // constructor senza INDICE per eseguire UPDATE
    public DbCamminlocTrace(long timestamp, String pat2, String pat3, double pat4, double pat5, 
    		double pat6, double pat7, float pat8, long pat9, long pat10, Bitmap pat11){
        // No track id is set here, so _idt stays 0 until setIDT is called. This form serves
        // updates, where the id is given separately.
        this._pat1 = timestamp;
        this._pat2 = pat2;
        this._pat3 = pat3;
        this._pat4 = pat4;
        this._pat5 = pat5;
        this._pat6 = pat6;
        this._pat7 = pat7;
        this._pat8 = pat8;
        this._pat9 = pat9;
        this._pat10 = pat10;
        this._pat11 = pat11;
    }
   // getting ID
    public int getIDT(){
        return this._idt;
    }
    // setting ID
    public void setIDT(int trackId){
        this._idt = trackId;
    }

    // getting pat1
    public long getPat1(){
        return this._pat1;
    }
    // setting pat1
    public void setPat1(long timestamp){
        this._pat1 = timestamp;
    }
    // getting pat2
    public String getPat2(){
        return this._pat2;
    }
    // setting pat2
    public void setPat2(String pat2){
        this._pat2 = pat2;
    }
    // getting pat3
    public String getPat3(){
        return this._pat3;
    }
    // setting pat3
    public void setPat3(String pat3){
        this._pat3 = pat3;
    }
    // getting pat4
    public double getPat4(){
        return this._pat4;
    }
    // setting pat4
    public void setPat4(double pat4){
        this._pat4 = pat4;
    }
    // getting pat5
    public double getPat5(){
        return this._pat5;
    }
    // setting pat5
    public void setPat5(double pat5){
        this._pat5 = pat5;
    }
    // getting pat6
    public double getPat6(){
        return this._pat6;
    }
    // setting pat6
    public void setPat6(double pat6){
        this._pat6 = pat6;
    }
    // getting pat7
    public double getPat7(){
        return this._pat7;
    }
    // setting pat7
    public void setPat7(double pat7){
        this._pat7 = pat7;
    }
    // getting pat8
    public float getPat8(){
        return this._pat8;
    }
    // setting pat8
    public void setPat8(float pat8){
        this._pat8 = pat8;
    }
    // getting pat9
    public long getPat9(){
        return this._pat9;
    }
    // setting pat9
    public void setPat9(long pat9){
        this._pat9 = pat9;
    }
    // getting pat10
    public long getPat10(){
        return this._pat10;
    }
    // setting pat10
    public void setPat10(long pat10){
        this._pat10 = pat10;
    }
    // getting pat11
    public Bitmap getPat11(){
        return this._pat11;
    }
    // setting pat11
    public void setPat11(Bitmap pat11){
        this._pat11 = pat11;
    }

}
