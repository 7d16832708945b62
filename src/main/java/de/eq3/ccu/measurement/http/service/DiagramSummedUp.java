package de.eq3.ccu.measurement.http.service;

import de.eq3.ccu.measurement.http.service.intern.HttpDiagram;
import de.eq3.lib.util.Eq3Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class DiagramSummedUp {
	private static Eq3Logger log = new Eq3Logger(DiagramSummedUp.class);

	private void logDeviceObject(String leadingText, List<Object[]> device){
		Iterator<Object[]> it = device.iterator();
		int loop = 0;
		List<Object[]> devSum = new ArrayList<>();

		log.debug("\n\nStart!\n\n");

		while(it.hasNext()){
			Object[] devData = device.get(loop);
			log.debug(loop + " " + leadingText + ": " + devData[0] + " - " + devData[1]);
			loop++;
			it.next();
		}
		
		log.debug("\n\nEnd!\n\n");
		
	}
	
	/**
	 * 	Parses a date string, consisting of yyyy-MM-dd hh:mm[AP]
	 * 
	 *  into a Calendar Object 
	 * 
	 *  @param strDate input date
	 */
	private GregorianCalendar str2Calendar(String strDate){

		String[] arDate = strDate.split(" ");
		String dat = arDate[0];
		String time = arDate[1];
		String[] arDat = dat.split("-");
		int year = Integer.parseInt(arDat[0]);
		int month = Integer.parseInt(arDat[1])-1;
		int day = Integer.parseInt(arDat[2]);
		
		String[] arTime = time.split(":");
		int hour = Integer.parseInt(arTime[0]);
		
		if( time.contains("PM") && hour != 12)
		{
			hour+=12;
		}

		if( time.contains("AM") && hour == 12)
		{
			hour=0;
		}
		
		int min = Integer.parseInt(arTime[1].substring(0, 2));
	  
		return new GregorianCalendar(year, month, day, hour, min, 0);
	  
	}	    
	/**
	 * 	Formats a date into an yyyy-MM-dd hh:mm[AP] string
	 *  
	 *  @param date the date to format
	 *
	 *  @return String
	 */
	private String formatDateString(Date date){
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mma");
		return timeFormat.format(date);
	}
	
	/**
	 * 	Creates a list of samples with 30min interval
	 * 
	 *  @param days  The count of days from now backwards
	 */
	private List<Object[]> getWeeklyDummy(int days){
		GregorianCalendar startDate = new GregorianCalendar();
		startDate.add(Calendar.DATE, -days);
		
		List<Object[]> mockData = new ArrayList<>();
		
		for (int i = 0; i < days * 48; i++) {
			Object[] dateValuePairs = new Object[2];
			dateValuePairs[0] = formatDateString(startDate.getTime());
			Random r = new Random();
			dateValuePairs[1] = 10d;
			mockData.add(dateValuePairs);
			startDate.add(Calendar.MILLISECOND, 30*60*1000);
		}
		return mockData;
	}

	/**
	 * 	Creates a list of samples with 6h interval
	 * 
	 *  @param month
	 *  @param val 
	 */
	private List<Object[]> getMonthlyDummy(int month, int val){
		GregorianCalendar startDate = new GregorianCalendar();
		startDate.add(Calendar.MONTH, -month);
		
		List<Object[]> mockData = new ArrayList<>();
		
		for (int i = 0; i < month * 120; i++) {
			Object[] dateValuePairs = new Object[2];
			dateValuePairs[0] = formatDateString(startDate.getTime());
			Random r = new Random();
			dateValuePairs[1] = ((double)val);
			mockData.add(dateValuePairs);
			startDate.add(Calendar.MILLISECOND, 6*60*60*1000);
		}
		return mockData;
	}
	/**
	 * 	Creates a list of samples with 6h interval
	 * 
	 *  @param month
	 *  @param val 
	 */
	private List<Object[]> getYearlyDummy(int month, int val){
		GregorianCalendar startDate = new GregorianCalendar();
		startDate.add(Calendar.MONTH, -month);
		
		List<Object[]> mockData = new ArrayList<>();
		
		for (int i = 0; i < month * 120; i++) {
			Object[] dateValuePairs = new Object[2];
			dateValuePairs[0] = formatDateString(startDate.getTime());
			dateValuePairs[1] = ((double)val);
			mockData.add(dateValuePairs);
			startDate.add(Calendar.MILLISECOND, 6*60*60*1000);
		}
		return mockData;
	}
	/**
	 *  Adjust the min max Y value of the diagram with the sum of the current device
	 * 
	 *  @param value
	 */
	private void setMinMaxYValue(Double value){
			HttpDiagram.updateMinYValue(value);
			HttpDiagram.updateMaxYValue(value);
	}
	
	private Object getDate(List<Object[]> device, int dataSet){

		Object devData[] = device.get(dataSet);
		
		return devData[0];
	}
	
	private Object[] getStartValue(List<Object[]> device, Double valueSum){

		Object devData[] = device.get(0);
		devData[1] = valueSum;
		
		return devData;
	}

	private Object[] getEndValue(List<Object[]> device){

		Object devData[] = device.get(0);
		devData[1] = (double)0;
		
		return devData;
	}
	
	private List<Object[]> getSummedUpData(List<Object[]> deviceData, int startPeriod, int endPeriod, String period){
		Double valueSum = (double)0;
		
		List<Object[]> deviceSum = new ArrayList<>();
		Object[] dateValuePairs = new Object[2];
		
		for(int i=startPeriod; i < endPeriod; i++){

			Object devData[] = deviceData.get(i);

			switch( period ){
				case "hour":
				case "24h":
					if( devData[0].toString().contains(":59") && i + 1 < endPeriod ){
						i++;
						startPeriod++;
						devData = deviceData.get(i);
					}
					valueSum += (((Double)devData[1]) * 150 / 3600);
				break;
				case "week":
					valueSum += (Double)devData[1] * 0.5;  // 30 Minuten
				break;
				case "month":
				case "year":
					//6 Stunden
					valueSum += (Double)devData[1] * 6;
				break;
				default:
					valueSum += (Double)devData[1];
				break;
			}
		}
		if( period == "hour" ){
			if(startPeriod==0)
				deviceSum.add(getStartValue(deviceData, valueSum));
			dateValuePairs[0] = getDate(deviceData, deviceData.size() - 1); 
		}else
			dateValuePairs[0] = getDate(deviceData, startPeriod); 
			
		dateValuePairs[1] = valueSum;
		
		//Adjust the min max Y value of the diagram with the sum of the current device
		setMinMaxYValue((Double)dateValuePairs[1]);
		
		deviceSum.add(dateValuePairs);
		
		return deviceSum;
	}
	
	private List<Object[]> getAverageData(List<Object[]> deviceData, int startPeriod, int endPeriod, String period){
		List<Object[]> averageData = new ArrayList<>();
		Object[] dateValuePairs = new Object[2];
		
		Double oldVal = 0d;
		Double val = 0d;
		Double sum = 0d;
		int validValues = 0;

		for(int i=startPeriod; i < endPeriod; i++){
			Object devData[] = deviceData.get(i);
			if( period == "24h" && devData[0].toString().contains(":59") && i + 1 < endPeriod ){
				i++;
				startPeriod++;
				devData = deviceData.get(i);
			}
			val = (Double)devData[1];

			if(val != 0){
				oldVal = val;
				sum += val;
				validValues++;
			}else{
				sum += oldVal;
				if(oldVal != 0)
					validValues++;
			}
		}
		
		if(sum != 0 && validValues != 0)
			sum /= validValues;
		
		dateValuePairs[0] = getDate(deviceData, startPeriod); 
		dateValuePairs[1] = sum;
		averageData.add( dateValuePairs);
		
		return averageData;
	}

	private List<Object[]> getData(List<Object[]> deviceData, int startPeriod, int endPeriod, String period){
		
		switch( HttpDiagram.diagramType ){
			case 1://Average data
				return getAverageData(deviceData, startPeriod, endPeriod, period);
			case 0://summed up
				return getSummedUpData(deviceData, startPeriod, endPeriod, period);
			default:
				return getSummedUpData(deviceData, startPeriod, endPeriod, period);
		}

	}
	
	
	private List<Object[]> setMissingValues(List<Object[]> data, String period){
		List<Object[]> tmpDevice = new ArrayList<>();
		GregorianCalendar firstDate;
		Object[] dateValuePairs1;
		GregorianCalendar secondDate;
		GregorianCalendar newDate = new GregorianCalendar();
		long timeDiff;
		float timeSpan = 0;
		
		switch( period ){
			case "24h":
				timeSpan = 150*1000; // 2min 30sek
			break;
			case "week":
				timeSpan = 30*60*1000;
			break;
			case "month":
			case "year":
				timeSpan = 6*60*60*1000;
			break;
			default:
			break;
		}
		
		
		int missingElements = 0;
		
		for (int i = 0; i < data.size() - 1; i++) {
			Object[] dateValuePairs0 = data.get(i);
			firstDate = str2Calendar(dateValuePairs0[0].toString());
			
			dateValuePairs1 = data.get(i + 1);
			secondDate = str2Calendar(dateValuePairs1[0].toString());

			// Number of sample intervals between two consecutive entries, gaps are filled with zero values
			timeDiff = secondDate.getTimeInMillis() - firstDate.getTimeInMillis();
			missingElements = Math.round(timeDiff/timeSpan);
			if (missingElements > 1){
				tmpDevice.add(dateValuePairs0);
				for(int loop=1; loop < missingElements; loop++){
					// Create new Dataset (Date and 0 Value)
					newDate.setTimeInMillis(firstDate.getTimeInMillis());
					newDate.add(Calendar.MILLISECOND, loop * (int)timeSpan);
					Object[] newValuePair = new Object[2];
					newValuePair[0] = formatDateString(newDate.getTime());
					newValuePair[1] = (double)0;
					tmpDevice.add(newValuePair);
				}
			}
			else
				tmpDevice.add(dateValuePairs0);
		}
		
		tmpDevice.add(data.get(data.size() - 1));
		return tmpDevice;
		
	}
	
	/**
	 *  Finds the begin of a new week/month/year in the provided data in oder to correct the start value
	 *  @param data Device datapoints
	 *  @param period the selected time period
	 *
	 * @return int depicting the number of values to calculate the sum off
	 */
	private int getStartOffset(List<Object[]> data, String period){
		int offset = 0;
		int calendarValue = 0;
		int periodDescr = 1;
		int beginOfPeriodVal = 1;
		int previousPeriod = 0;

		switch( period ){
			case "24h":
				calendarValue = Calendar.HOUR;
			break;
			case "week":
			case "month":
				calendarValue = Calendar.DAY_OF_MONTH;
			break;
			case "year":
				calendarValue = Calendar.MONTH;
				previousPeriod = 12; // First day of the next year
			break;
			default:
			break;
		}

		Object[] startValuePair = data.get(0);
		GregorianCalendar startDate = str2Calendar(startValuePair[0].toString());
		int startVal = startDate.get(calendarValue);
		int tmpVal;
		
		if(period.equals("year")){
			calendarValue = Calendar.MONTH;
			periodDescr = Calendar.DAY_OF_MONTH;
			beginOfPeriodVal = 1;
			GregorianCalendar tmpDate;

			for (int x = 0; x < data.size(); x++) {
				Object[] valuePair = data.get(x);
				tmpDate = str2Calendar(valuePair[0].toString());
				tmpVal = tmpDate.get(calendarValue) - previousPeriod;

				//Check if current months value is not equal and if we start with the first day of the month
				if(startVal != tmpVal && tmpDate.get(periodDescr) == beginOfPeriodVal){
					return offset;  
				}
				
				offset++;
			}
			return offset;
		}else{

			GregorianCalendar tmpDate;

			for (int x = 0; x < data.size(); x++) {
				Object[] valuePair = data.get(x);
				tmpDate = str2Calendar(valuePair[0].toString());
				tmpVal = tmpDate.get(calendarValue) - previousPeriod;

				//Stop at the first value which differs from the start value
				if(startVal != tmpVal)
					break;
				
				offset++;
			}
		}
		
		return offset;
	}
	
	/**
	 *  Adjust the start value in order to have a beautiful xAxis labeling
	 */
	private String adjustStartValue(String value, String period){
		String result = value;

		switch( period ){
			case "24h":
				result = value.replaceAll(":\\d\\d", ":00");
			break;
			case "week":
			case "month":
				result = value.replaceAll("\\d\\d:\\d\\d\\w\\w", "00:00AM");
			break;
			case "year":
				result = value.replaceAll("-\\d\\d \\d\\d:\\d\\d\\w\\w", "-01 00:00AM");
			break;
			default:
			break;
		}
		
		return result;
	}
	
	private List<Object[]> adjustYearlyTimeStamps(List<Object[]> data){
		List<Object[]> tmp = new ArrayList<>();
		for (int x = 0; x < data.size(); x++) {
			Object[] valuePair = data.get(x);
			valuePair[0] = valuePair[0].toString().replaceAll("\\d\\d:\\d\\d\\w\\w", "00:00AM");
			tmp.add(valuePair);
		}
		return tmp;
	}
	
	private List<Object[]> getDiagramData(List<Object[]> deviceData, String period){
		
		//Exit if the data exists only one time
		if(deviceData.size() <= 1)
			return deviceData;

		//add missing values to the data
		deviceData = setMissingValues(deviceData, period);
		
		List<Object[]> data = new ArrayList<>();
		
		int blocks = 0;
		int steps = 0;
		int offset = 0;

		switch( period ){
			case "24h":
				steps = 24;//Sum up every hour
			break;
			case "week":
				steps = 48;//Sum up each day
			break;
			case "month":
				steps = 4;//Sum up each day
			break;
			case "year":
				steps = 124;//Sum up 1 month per year
			break;
			default:
				steps = 0;
			break;
		}
		
		offset = getStartOffset(deviceData, period);
		if( offset > 0 ){

			Object[] dateValuePairsStart = getData( deviceData, 0, offset, period ).get(0);
			dateValuePairsStart[0] = adjustStartValue(dateValuePairsStart[0].toString(), period);
			data.add(  dateValuePairsStart );
			
			for (int x = 0; x < offset; x++) {
				deviceData.remove(0);
			}
		}
		
		int periodStart = 0;
		int yearPeriodStart = 0;
		int maxDays = 30;
		int actualSteps = 120;
		int oldSteps = 0;
		
		for (int x = 0; period.equals("year") ? yearPeriodStart < deviceData.size() : x < deviceData.size() / steps; x++) {
			
			Object[] dateValuePairs;
			periodStart = x * steps;
			
			//Special consideration of month lengths when quering a yearly diagram
			if(period.equals("year")){
				int currentYear = Integer.parseInt( (deviceData.get(yearPeriodStart)[0].toString()).split(" ")[0].split("-")[0] );
				int currentMonth = Integer.parseInt( (deviceData.get(yearPeriodStart)[0].toString()).split(" ")[0].split("-")[1] );
				
			    Calendar calendar = Calendar.getInstance();
			    calendar.set(currentYear, currentMonth - 1, 1);
			    maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				actualSteps = maxDays * 4; // 4 steps of 6 hrs per day

				if(yearPeriodStart + actualSteps > deviceData.size())
					break; // the last month is not complete, it is the remainder
				dateValuePairs = getData(deviceData, yearPeriodStart, yearPeriodStart + actualSteps, period).get(0); // General period, first value, end (exclusive)
				//Set new starting point
				oldSteps = actualSteps-1;
				yearPeriodStart = yearPeriodStart + oldSteps + 1;
			}else{
				dateValuePairs = getData(deviceData, periodStart, periodStart + steps, period).get(0); // General period, first value, end (exclusive)
			}
			data.add(dateValuePairs);
			
			blocks++;
		}
		
		int remains = period.equals("year") ? deviceData.size() - yearPeriodStart : deviceData.size() % steps;
		if(remains > 0){
			
			Object[] dateValuePairs;

			//Special consideration of month lengths when quering a yearly diagram
			periodStart = period.equals("year") ? actualSteps * blocks : steps * blocks;
			
			dateValuePairs = period.equals("year") ? getData(deviceData, yearPeriodStart, deviceData.size(), period).get(0) // General period, first value, end (exclusive)
					: getData(deviceData, periodStart, periodStart + remains, period).get(0); // General period, first value, end (exclusive)
					
			data.add(dateValuePairs);
		}	
		
		return data;
	}
	
	private List<Object[]> createHourlyDiagram(List<Object[]> deviceData){
		log.debug("Create an hourly diagram");
		return getSummedUpData(deviceData, 0, deviceData.size(), "hour");
	}

	private List<Object[]> createDailyDiagram(List<Object[]> deviceData){
		log.debug("Create a daily diagram");
		return getDiagramData(deviceData, "24h");
	}
	
	private List<Object[]> createWeeklyDiagram(List<Object[]> deviceData){
		log.debug("Create a weekly diagram");
		return getDiagramData(deviceData, "week");
	}

	private List<Object[]> createMonthlyDiagram(List<Object[]> deviceData){
		log.debug("Create a monthly diagram");
		return getDiagramData(deviceData, "month");
	}
	
	private List<Object[]> createYearlyDiagram(List<Object[]> deviceData){
		log.debug("Create a yearly diagram");
		return getDiagramData(deviceData, "year");
	}
	
	/**
	 *  Summarizes the device data according to the selected time period
	 */
	public List<Object[]> getSummarizedDeviceData(List<Object[]> deviceData){

		if(deviceData.size() == 0){
			log.info("No data available!");
			return deviceData;
		}
		
		String period = DiagramControlListPage.selectedTimePeriod;
		if(period.equals("unknown")){
			period = HttpDiagram.defaultPeriod;
			if(period.equals("unknown"))
				period = "24h";
		}

		List<Object[]> deviceSum = new ArrayList<Object[]>();
		
		switch( period ){
			case "hour":
				deviceSum = createHourlyDiagram(deviceData);
			break;
			case "24h":
				deviceSum = createDailyDiagram(deviceData);
			break;
			case "week":
				deviceSum = createWeeklyDiagram(deviceData);
			break;
			case "month":
				deviceSum = createMonthlyDiagram(deviceData);
			break;
			case "year":
				List<Object[]> tmpdeviceSum = createYearlyDiagram(deviceData);
				deviceSum = adjustYearlyTimeStamps(tmpdeviceSum);
			break;
			default:
			break;
		}
		
		return deviceSum;
	}
}
