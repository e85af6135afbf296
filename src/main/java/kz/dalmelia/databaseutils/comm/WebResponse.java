/*
 * Parses a text reply whose first line decides success and, for a TABLE reply, exposes its rows
 * through a cursor. The constructor splits off the header, the field-name line and the record
 * lines. structureData notes where each record starts. moveToFirst and moveToNext set current and
 * call readData, which fills currentData for getString.
 */
package kz.dalmelia.databaseutils.comm;

import java.util.HashMap;

public class WebResponse {
	private String data;
	private String error;
	private boolean ok = false;
	HashMap<Integer, String> fields;
	HashMap<Integer, Integer> records;
	HashMap<String, String> currentData;
	private String tableName;
	private int pack;
	private int packCount;
	private String filter;
	private String fieldsString;
	/**
	 * Stays -1 until a move method succeeds, while count holds the number of records.
	 */
	private int current = -1;
	private int count = 0;

	public String getFields(){
		return fieldsString;
	}
	public String getTableName(){
		return tableName;
	}
	public int getPack(){
		return pack;
	}
	public int getPackCount(){
		return packCount;
	}
	public String getFilter(){
		return filter;
	}
	public WebResponse(String message) {
		// A message without a newline only sets error. The first line counts as success if it
		// contains OK anywhere. For example, OK, then TABLE|goods|1|3, then id|name, then 5|tea
		// gives table goods, pack 1, pack count 3, fields id|name and one record.
		if(message.contains("\n")){
			String firstLine = message.substring(0, message.indexOf("\n"));
			if(firstLine.indexOf("OK")>=0){
				ok = true;
				data = message.substring(message.indexOf("\n")+1).trim();
				// TABLE parsing needs a non-empty first token before the first bar and a newline
				// after the header line. Without that newline the early return leaves error unset.
				if(data.indexOf('|')>0) {
					if (data.substring(0, data.indexOf('|')).compareTo("TABLE")==0) {
						if (data.indexOf("\n")==-1) {
							return;
						}
						firstLine = data.substring(0, data.indexOf("\n")).trim();
						String[] params = firstLine.split("\\|");
						// Fewer than four parts leave table name, pack and pack count at their
						// defaults, and a fifth part becomes the filter.
						if (params.length>=4) {
							tableName=params[1];
							pack=Integer.parseInt(params[2]);
							packCount=Integer.parseInt(params[3]);
							if (params.length>4) {
								filter=params[4];
							}
						}
						// The newline ends a field line that no record follows.
						data = data.substring(data.indexOf("\n")+1).trim() + "\n";
						fieldsString = data.substring(0, data.indexOf("\n")).trim();
						data = data.substring(data.indexOf("\n")+1).trim() + "\n";
						structureData();
					}
				}
			} else {
				error = firstLine;
			}
		}
		// Apart from that early return, error ends as the whole message, replacing any first-line
		// value set above.
		error = message;
	}
	boolean isOK() {
		return ok;
	}
	String getData() {
		return data;
	}
	String getError() {
		return error;
	}
	private void structureData() {
		String[] fs = fieldsString.split("\\|");
		fields = new HashMap<Integer, String>();
		records = new HashMap<Integer, Integer>();
		currentData = new HashMap<String, String>();
		for (String f: fs) {
			fields.put(fields.size(), f);
		}
		boolean record = true;
		count = 0;
		// Each non-newline character that opens the text or follows a newline starts a record, so
		// blank lines add none. For 5|tea and a newline, records maps 0 to offset 0 and count is
		// 1.
		for (int i=0; i<data.length(); i++) {
			if (data.charAt(i)=='\n') record = true;
			else if (record) {
				records.put(count, i);
				count++;
				record = false;
			}
		}
	}
	/**
	 * Splits the current record at each bar up to its newline and pairs the n-th value with the
	 * n-th field name. An empty value is stored as an empty string.
	 */
	void readData(){
		int rec = records.get(current);
		int num = 0;
		int prev=rec;
		for (int i=rec; i<data.length(); i++) {
			if (data.charAt(i)=='|' || data.charAt(i)=='\n') {
				if (i==prev) currentData.put(fields.get(num), "");
				else {
					String st = data.substring(prev, i).trim();
					currentData.put(fields.get(num), st);
				}
				num++;
				prev = i+1;
			}
			if (data.charAt(i)=='\n') break;
		}
	}
	/**
	 * Both move methods return false and leave current unchanged when no record is left.
	 */
	public Boolean moveToFirst() {
		if (count>0) {
			current=0;
			readData();
			return true;
		}
		else return false;
	}
	public Boolean moveToNext() {
		if (current+1<count) {
			current++;
			readData();
			return true;
		} else return false;
	}
	/**
	 * Returns def when the field is absent from currentData.
	 */
	public String getString(String name, String def) {
		if (currentData.containsKey(name)) return currentData.get(name);
		else return def;
	}
}
