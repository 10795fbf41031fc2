/*
 * Holds one location's weather: current conditions plus a forecast kept in five day slots numbered
 * 0 to 4, with slot 0 shared by today's readings. Public methods that take a day index route
 * through switch statements to protected per-slot accessors. Indexes the switches do not handle
 * are ignored by setters and give "get error" from string getters, or -1 from getTempIcon. High
 * and low temperatures are parsed to int on the way in and turned back into text on the way out,
 * while the current temperature stays a string. setDate derives date, month, day, weekday and time
 * text from one Date.
 */
package com.galdador.android.widget.weather2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plain mutable holder with no synchronization, so concurrent writers and readers need their own
 * coordination.
 */
public class WeatherRecord {
	
	//Location
	private String mCity = "";
	private String mCityCode = "";
	private String mTimeZone = "";
	
	/**
	 * Stored and returned unchanged; nothing in this class reads it for any decision.
	 */
	private int mDynamic = 0;
	//Date and time
	private String mUnitsTemp = ""; 
	/**
	 * Starts at 0 until setmUpdateTime is called; no method here derives it.
	 */
	private long mUpdateTime = 0; 
	private String mState = "";
	/**
	 * setDate fills this with the full English weekday name, short month and two-digit day,
	 * separated as in "EEEE, MMM dd".
	 */
	private String mDate = "";  
	private String mMonth = "";  
	private String mDay = "";   
	private String mWeek = ""; 
	private String mTime = "";   
	
	//0 
	private String  mTemp = "-1023"; 
	private String mTempState = "";       
	/**
	 * These starting values come back as the text "-1023" and "1024" from getHighTemp and
	 * getLowTemp for any slot that was never set; every slot's high and low start the same way.
	 */
	private int mHighTemp = -1023;		
	private int mLowTemp = 1024;		
	/**
	 * URL for slot 0, read by getUrl(0).
	 */
	private String mUrl = "";             
	//1 
	private String mDayTwoWeek = "";       
	private String mDayTwoTempState = "";       
	private int mDayTwoHighTemp = -1023;		
	private int mDayTwoLowTemp = 1024;
	//2 
	private String mDayThreeWeek = "";     
	private String mDayThreeTempState = "";       
	private int mDayThreeHighTemp = -1023;		
	private int mDayThreeLowTemp = 1024;
	//3
	private String mDayFourWeek = "";      
	private String mDayFourTempState = "";       
	private int mDayFourHighTemp = -1023;  	 
	private int mDayFourLowTemp = 1024;
	//4 
	private String mDayFiveWeek = "";   
	private String mDayFiveTempState = "";       
	private int mDayFiveHighTemp = -1023; 	
	private int mDayFiveLowTemp = 1024;

	/**
	 * URLs for slots 1 to 4, reached through getUrl and setUrl with indexes 1 to 4.
	 */
	private String mDayTwoUrl = "";              
	private String mDayThreeUrl = "";         
	private String mDayFourUrl = "";            
	private String mDayFiveUrl = "";   

	/**
	 * Reached only through index 5 of getUrl and setUrl, one past the last day slot.
	 */
	private String mForecastUrl = "";   

	/**
	 * Icon codes are kept as text and parsed into an int only when getTempIcon reads them.
	 */
	private String mTempIcon = "";       
	private String mDayTwoTempIcon = "";       
	private String mDayThreeTempIcon = "";
	private String mDayFourTempIcon = ""; 
	private String mDayFiveTempIcon = ""; 
	/**
	 * Every field keeps its declared initial value until a setter runs.
	 */
	public WeatherRecord(){
		super();
	}
	/**
	 * The protected accessors from here down store and return values as given, with no checks; the
	 * public methods further down wrap them.
	 */
	protected void setmCity(String mCity) {
		this.mCity = mCity;
	} 
	
	protected String getmCity() {
		return mCity;
	}
	 
	protected void setmCityCode(String mCityCode) {
		this.mCityCode = mCityCode;
	}

	
	protected String getmCityCode() {
		return mCityCode;
	}
	
	protected void setmTimeZone(String mTimeZone) {
		this.mTimeZone = mTimeZone;
	}

	
	protected String getmTimeZone() {
		return mTimeZone;
	}
	
	protected void setmUpdateTime(long mUpdateTime) {
		this.mUpdateTime = mUpdateTime;
	}

	
	protected long getmUpdateTime() {
		return mUpdateTime;
	}
	

	protected void setmState(String mState) {
		this.mState = mState;
	}
	
	protected String getmState() {
		return mState;
	}
	
	protected void setmDate(String mDate) {
		this.mDate = mDate;
	}

	
	protected String getmDate() {
		return mDate;
	}
 
	
	protected void setmMonth(String mMonth) {
		this.mMonth = mMonth;
	}
	
	protected String getmMonth() {
		return mMonth;
	}

	
	protected void setmDay(String mDay) {
		this.mDay = mDay;
	}

	protected String getmDay() {
		return mDay;
	}

	
	protected void setmWeek(String mWeek) {
		this.mWeek = mWeek;
	}

	protected String getmWeek() {
		return mWeek;
	}

	
	protected void setmTime(String mTime) {
		this.mTime = mTime;
	}
	protected String getmTime() {
		return mTime;
	}
 
	
	protected void setmTemp(String mTemp) {
		this.mTemp = mTemp;
	}
	
	protected String getmTemp() {
		return mTemp;
	}
 
	
	protected void setmTempState(String mTempState) {
		this.mTempState = mTempState;
	}
	
	protected String getmTempState() {
		return mTempState;
	}

	
	protected void setmHighTemp(int mHighTemp) {
		this.mHighTemp = mHighTemp;
	}

	
	protected int getmHighTemp() {
		return mHighTemp;
	}

	 
	protected void setmLowTemp(int mLowTemp) {
		this.mLowTemp = mLowTemp;
	}
	 
	protected int getmLowTemp() {
		return mLowTemp;
	} 
	
	protected void setmUrl(String mUrl) { 
		this.mUrl = mUrl;
	}
  
	protected String getmUrl() {
		return mUrl;
	} 
	
	protected void setmDayTwoWeek(String mDayTwoWeek) {
		this.mDayTwoWeek = mDayTwoWeek;
	} 

	protected String getmDayTwoWeek() {
		return mDayTwoWeek;
	} 

	
	protected void setmDayTwoTempState (String mDayTwoTempState) {
		this.mDayTwoTempState = mDayTwoTempState;
	} 
	
	
	protected String getmDayTwoTempState() {
		return mDayTwoTempState;
	} 

	 
	protected void setmDayTwoHighTemp(int mDayTwoHighTemp) { 
		this.mDayTwoHighTemp = mDayTwoHighTemp;
	}

	protected int getmDayTwoHighTemp() {
		return mDayTwoHighTemp;
	}
 
	protected void setmDayTwoLowTemp(int mDayTwoLowTemp) {
		this.mDayTwoLowTemp = mDayTwoLowTemp;
	} 

	protected int getmDayTwoLowTemp() {
		return mDayTwoLowTemp;
	} 

	
	protected void setmDayThreeWeek(String mDayThreeWeek) {
		this.mDayThreeWeek = mDayThreeWeek;
	} 

	protected String getmDayThreeWeek() {
		return mDayThreeWeek;
	} 
	

	protected void setmDayThreeTempState (String mDayThreeTempState) {
		this.mDayThreeTempState = mDayThreeTempState;
	} 

	protected String getmDayThreeTempState() {
		return mDayThreeTempState;
	} 
	
	protected void setmDayThreeHighTemp(int mDayThreeHighTemp) { 
		this.mDayThreeHighTemp = mDayThreeHighTemp;
	}  

	protected int getmDayThreeHighTemp() {
		return mDayThreeHighTemp;
	} 

	protected void setmDayThreeLowTemp(int mDayThreeLowTemp) {
		this.mDayThreeLowTemp = mDayThreeLowTemp;
	} 
 
	protected int getmDayThreeLowTemp() {
		return mDayThreeLowTemp;
	} 
	

	 
	protected void setmDayFourWeek(String mDayFourWeek) {
		this.mDayFourWeek = mDayFourWeek;
	} 

	protected String getmDayFourWeek() {
		return mDayFourWeek;
	}    

	protected void setmDayFourTempState (String mDayFourTempState) {
		this.mDayFourTempState = mDayFourTempState;
	} 
	 
	protected String getmDayFourTempState() {
		return mDayFourTempState;
	} 
	 
	protected void setmDayFourHighTemp(int mDayFourHighTemp) {
		this.mDayFourHighTemp = mDayFourHighTemp;
	} 
 
	protected int getmDayFourHighTemp() {
		return mDayFourHighTemp;
	} 

	protected void setmDayFourLowTemp(int mDayFourLowTemp) {
		this.mDayFourLowTemp = mDayFourLowTemp;
	} 

	protected int getmDayFourLowTemp() {
		return mDayFourLowTemp;
	} 
	
	
	
	protected void setmDayFiveWeek(String mDayFiveWeek) {
		this.mDayFiveWeek = mDayFiveWeek;
	} 
 
	protected String getmDayFiveWeek() {
		return mDayFiveWeek;
	}  
 
	protected void setmDayFiveTempState (String mDayFiveTempState) {
		this.mDayFiveTempState = mDayFiveTempState;
	} 
	
	protected String getmDayFiveTempState() {
		return mDayFiveTempState;
	}
 
	protected void setmDayFiveHighTemp(int mDayFiveHighTemp) { 
		this.mDayFiveHighTemp = mDayFiveHighTemp;
	}  
	
	protected int getmDayFiveHighTemp() {
		return mDayFiveHighTemp;
	} 

	protected void setmDayFiveLowTemp(int mDayFiveLowTemp) { 
		this.mDayFiveLowTemp = mDayFiveLowTemp;
	} 

	
	protected int getmDayFiveLowTemp() {
		return mDayFiveLowTemp;
	}
	

	protected void setmDayTwoUrl(String mDayTwoUrl) { 
		this.mDayTwoUrl = mDayTwoUrl;
	} 

	protected String getmDayTwoUrl() {
		return mDayTwoUrl;
	} 


	protected void setmDayThreeUrl(String mDayThreeUrl) { 
		this.mDayThreeUrl = mDayThreeUrl;
	} 

	protected String getmDayThreeUrl() {
		return mDayThreeUrl;
	} 


	protected void setmDayFourUrl(String mDayFourUrl) { 
		this.mDayFourUrl = mDayFourUrl;
	} 
 
	protected String getmDayFourUrl() {
		return mDayFourUrl;
	}  
  
	protected void setmDayFiveUrl(String mDayFiveUrl) { 
		this.mDayFiveUrl = mDayFiveUrl;
	} 

	protected String getmDayFiveUrl() {
		return mDayFiveUrl;
	} 
	
	
	protected void setmForecastUrl(String mForecastUrl) {
		this.mForecastUrl = mForecastUrl;
	} 
    
	protected String getmForecastUrl() {
		return mForecastUrl;
	} 
	 
	
	protected void setmTempIcon (String mTempIcon) {
		this.mTempIcon = mTempIcon;
	} 
	
	protected String getmTempIcon() {
		return mTempIcon;
	} 
	
	
	protected void setmDayTwoTempIcon(String mDayTwoTempIcon) { 
		this.mDayTwoTempIcon = mDayTwoTempIcon;
	} 

	protected String getmDayTwoTempIcon() {
		return mDayTwoTempIcon;
	} 

	protected void setmDayThreeTempIcon(String mDayThreeTempIcon) { 
		this.mDayThreeTempIcon = mDayThreeTempIcon;
	} 

	protected String getmDayThreeTempIcon() {
		return mDayThreeTempIcon;
	}  

	protected void setmDayFourTempIcon(String mDayFourTempIcon) { 
		this.mDayFourTempIcon = mDayFourTempIcon;
	} 

	protected String getmDayFourTempIcon() {
		return mDayFourTempIcon;
	} 

	protected void setmDayFiveTempIcon(String mDayFiveTempIcon) { 
		this.mDayFiveTempIcon = mDayFiveTempIcon;
	} 
	
	protected String getmDayFiveTempIcon() {
		return mDayFiveTempIcon;
	}
	
	protected void setmDynamic(int mDynamic) {
		this.mDynamic = mDynamic;
	}
	
	protected int getmDynamic() {
		return mDynamic;
	}
	
	protected void setmUnitsTemp(String unitsTemp){
		this.mUnitsTemp = unitsTemp;
	}
	
	protected String getmUnitsTemp(){
		return this.mUnitsTemp;
	}
	
	
	/**
	 * Joins city and state with ", ", so an unset state gives a trailing separator, such as "Oslo,
	 * ".
	 */
	public String getLocation(){
		
		return getmCity() + ", " + getmState();
	}
	
	public String getDate(){
		
		return getmDate();
	}
	
	public String getMonth(){
		
		return getmMonth();
	}
	
	public String getDay(){
		
		return getmDay();
	}
	
	/**
	 * Index 0 returns mWeek, which setDate also writes; index 5 or any other unhandled value
	 * returns "get error".
	 */
	public String getWeek(int day){
		String week="get error";
		switch(day){
		case 0:
			week = getmWeek();
			break;
		case 1:
			week = getmDayTwoWeek();
			break;
		case 2:
			week = getmDayThreeWeek();
			break;
		case 3:
			week = getmDayFourWeek();
			break;
		case 4:
			week = getmDayFiveWeek();
			break;
		}
		return week;
	}
	
	/**
	 * Accepts 0 to 5, with 5 selecting the forecast URL instead of a day slot; other indexes
	 * return "get error".
	 */
	public String getUrl(int day){
		String url="get error";
		switch(day){
		case 0:
			url = getmUrl();
			break;
		case 1:
			url = getmDayTwoUrl();
			break;
		case 2:
			url = getmDayThreeUrl();
			break;
		case 3:
			url = getmDayFourUrl();
			break;
		case 4:
			url = getmDayFiveUrl();
			break;
		case 5:
			url = getmForecastUrl();
			break;
		}
		return url;
	}
	
	public String getTime(){
		
		return getmTime();
	}
	
	public String getCity(){
		
		return getmCity();
	}
	
	public String getCityCode(){
		
		return getmCityCode();
	}
	
	public String getTimeZone(){
		
		return getmTimeZone();
	}
	
	public String getTemp(){
		
		return getmTemp();
	}
	
	public String getTempState(){
		
		return getmTempState();
	}

	public String getUnitsTemp(){
		
		return getmUnitsTemp();
	}
	
	
	/**
	 * The public setters from here on pass their argument straight through with no validation or
	 * conversion.
	 */
	public void setCity(String city){
		setmCity(city);
	}
	
	public void setCityCode(String cityCode) {
		setmCityCode(cityCode);
	}
	
	public void setTimeZone(String timeZone) {
		setmTimeZone(timeZone);
	}

	public void setState(String state){
		setmState(state);
	}
	
	/**
	 * Each pattern formats the same Date with the US locale, so names stay in English whatever the
	 * device language is; SimpleDateFormat uses the JVM default time zone, and mTimeZone is not
	 * read here. Because this overwrites the slot-0 weekday and the time, a setWeek(0, ...) or
	 * setTime made before it is lost.
	 */
	public void setDate(Date nowDate){
		SimpleDateFormat showDateFormat =  new SimpleDateFormat("EEEE, MMM dd",Locale.US);
		setmDate(showDateFormat.format(nowDate));
		 
		showDateFormat = new SimpleDateFormat("MMM",Locale.US);
		setmMonth(showDateFormat.format(nowDate));

		showDateFormat = new SimpleDateFormat("dd",Locale.US);
		setmDay(showDateFormat.format(nowDate));

		showDateFormat = new SimpleDateFormat("EEEE",Locale.US);
		setmWeek(showDateFormat.format(nowDate));

		// Reuses the weekday formatter with a new pattern, producing 24-hour time, and stores it
		// through setTime.
		showDateFormat.applyPattern("HH:mm");
	    setTime(showDateFormat.format(nowDate));
	}
	
	public void setTime(String time){
		setmTime(time);
	}
	
	/**
	 * Indexes outside 0 to 4 match no case and change nothing.
	 */
	public void setWeek(int day,String week){
		switch(day){
		case 0:
			setmWeek(week);
			break;
		case 1:
			setmDayTwoWeek(week);
			break;
		case 2:
			setmDayThreeWeek(week);
			break;
		case 3:
			setmDayFourWeek(week);
			break;
		case 4:
			setmDayFiveWeek(week);
			break;
		}
	}
	
	/**
	 * Index 5 writes the forecast URL; any other index outside 0 to 5 changes nothing.
	 */
	public void setUrl(int day,String url){
		switch(day){
		case 0:
			setmUrl(url);
			break;
		case 1:
			setmDayTwoUrl(url);
			break;
		case 2:
			setmDayThreeUrl(url);
			break;
		case 3:
			setmDayFourUrl(url);
			break;
		case 4:
			setmDayFiveUrl(url);
			break;
		case 5:
			setmForecastUrl(url);
			break;
		}
	}
	public void setTempState(String tempState){
		setmTempState(tempState);
	}
	
	
	public void setUnitsTemp(String unitsTemp){
		setmUnitsTemp(unitsTemp);
	}

	/**
	 * Only slots 0 to 4 are written; the text is stored unparsed until getTempIcon reads it.
	 */
	public void setTempIcon(int day,String tempIcon){
		switch(day){
		case 0:
			setmTempIcon(tempIcon);
			break;
		case 1:
			setmDayTwoTempIcon(tempIcon);
			break;
		case 2:
			setmDayThreeTempIcon(tempIcon);
			break;
		case 3:
			setmDayFourTempIcon(tempIcon);
			break;
		case 4:
			setmDayFiveTempIcon(tempIcon);
			break;
		}
	}  
	
	/**
	 * Turns the stored int back into text, for example a day-1 high set from "27" returns "27"; an
	 * index such as 7 returns "get error".
	 */
	public String getHighTemp(int day){
		String mHighTemp="get error";
		switch(day){
		case 0:
			mHighTemp = Integer.toString(getmHighTemp());
			break;
		case 1:
			mHighTemp = Integer.toString(getmDayTwoHighTemp());
			break;
		case 2:
			mHighTemp = Integer.toString(getmDayThreeHighTemp());
			break;
		case 3:
			mHighTemp = Integer.toString(getmDayFourHighTemp());
			break;
		case 4:
			mHighTemp = Integer.toString(getmDayFiveHighTemp());
			break;
		}
		return mHighTemp;
	}

	/**
	 * Same routing as getHighTemp; a slot never set returns "1024".
	 */
	public String getLowTemp(int day){

		String mLowTemp="get error";
		switch(day){
		case 0:
			mLowTemp = Integer.toString(getmLowTemp());
			break;
		case 1:
			mLowTemp = Integer.toString(getmDayTwoLowTemp());
			break;
		case 2:
			mLowTemp = Integer.toString(getmDayThreeLowTemp());
			break;
		case 3:
			mLowTemp = Integer.toString(getmDayFourLowTemp());
			break;
		case 4:
			mLowTemp = Integer.toString(getmDayFiveLowTemp());
			break;
		}
		return mLowTemp;
	}
	
	/**
	 * Returns -1 for an index outside 0 to 4 and for a slot holding an empty string; "12" gives
	 * 12, while "abc" throws NumberFormatException, which is caught, printed and turned into -1. A
	 * null stored through setTempIcon would throw at the equals call.
	 */
	public int getTempIcon(int day){
		String mIcon = "";
		int mIconNum =-1;
		switch(day){
		case 0:
			mIcon = getmTempIcon();
			break;
		case 1:
			mIcon = getmDayTwoTempIcon();
			break;
		case 2:
			mIcon = getmDayThreeTempIcon();
			break;
		case 3:
			mIcon = getmDayFourTempIcon();
			break;
		case 4:
			mIcon = getmDayFiveTempIcon();
			break;
		}
		// Skipping the parse for an empty string keeps unset slots at -1 without raising an
		// exception.
		if(! mIcon.equals("")){
			try{
				mIconNum = Integer.parseInt(mIcon);
			}catch(NumberFormatException e){
				mIconNum =-1;
				e.printStackTrace();
			}    
		}
		return mIconNum;
	}
	
	/**
	 * Kept as raw text with no parsing, unlike the high and low values.
	 */
	public void setTemp(String temp){
		setmTemp(temp);
	}
	
	/**
	 * Parsing happens before the switch, so text such as "27.5" or " 27" throws
	 * NumberFormatException to the caller and nothing is stored, even when the index is out of
	 * range; "27" with day 1 sets mDayTwoHighTemp to 27.
	 */
	public void setHighTemp(int day,String temp){
		int intTemp = Integer.parseInt(temp);
		switch(day){
		case 0:
			setmHighTemp(intTemp);
			break;
		case 1:
			setmDayTwoHighTemp(intTemp);
			break;
		case 2:
			setmDayThreeHighTemp(intTemp);
			break;
		case 3:
			setmDayFourHighTemp(intTemp);
			break;
		case 4:
			setmDayFiveHighTemp(intTemp);
			break;
		}
	}
	
	/**
	 * Mirrors setHighTemp: an unparseable string throws before any slot is chosen, and a valid
	 * number with an index outside 0 to 4 is parsed and then discarded.
	 */
	public void setLowTemp(int day,String temp){
		int intTemp = Integer.parseInt(temp);
		switch(day){
		case 0:
			setmLowTemp(intTemp);
			break;
		case 1:
			setmDayTwoLowTemp(intTemp);
			break;
		case 2:
			setmDayThreeLowTemp(intTemp);
			break;
		case 3:
			setmDayFourLowTemp(intTemp);
			break;
		case 4:
			setmDayFiveLowTemp(intTemp);
			break;
		}
	}
}
