/*
 * Converts between an event's description text and task data. The String constructor parses the
 * ":::" block into log records and header fields, and json2String writes them back in the same
 * layout, leaving zero values blank. copyDescFieldToModel and copyEventModelToDescField move this
 * data into and out of an EventModel. The second one keeps the free text before the first ":::"
 * and replaces everything after it. item2String does the same for a TxListItem, reusing the logs
 * parsed from its original field string.
 */
package org.cydelin.tx;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.cydelin.calendar.EventModel;

/**
 * Reads and writes the task data kept after the ":::" marker of an event description.
 *
 * <pre>
 * :::
 * checked,amount,description
 * ...
 * :::level,checked,showAmt,syncFlag,dueDate,colorIndex,type
 * </pre>
 */
public class TxTaskJson {
  
  /**
   * Set by getInstance and item2String, but json2String never writes it, so it does not survive a
   * round trip through the description.
   */
  private long fEventId;
  public String fDueDate;
  public int fSyncFlag;
  
  /**
   * Not part of the serialized block; copyDescFieldToModel takes the task title from the event
   * title instead.
   */
  public String fTitle;
  public int fLevel;
  public double fTotal;
  public int fColorIndex;
  public boolean fChecked;
  public boolean fSort;
  public int fShowAmt;
  public int fType;
  public ArrayList<TaskLog> fTaskLogs;
  public long dtstart;
  
  private static final String EVENT_COLOR_RED = "#ff0000";
  private static final String EVENT_COLOR_BLUE = "#4dc1f7";
  private static final String EVENT_COLOR_GREEN = "#8ecc47";
  private static final String EVENT_COLOR_NONE = "#000000";

  public static final int EVENT_COLOR_RED_INDEX = 0;
  public static final int EVENT_COLOR_BLUE_INDEX = 1;
  public static final int EVENT_COLOR_GREEN_INDEX = 2;
  public static final int EVENT_COLOR_NONE_INDEX = 3;

  public static final String CALENDAR_TITLE_FIELD_MARKER = "..";
  public static final String EVENT_DESCRIPTION_SEPERATOR = ":::";
  public static final String CYDELIN_TITLE_MARKER = "::";
  public static final String TODO_TITLE_MARKER = ":::";
  public static final String CTRL_TITLE_MARKER = "::#";
  public static final boolean VIEW_MEMO_RECORDS = true;
  
  /**
   * Entries are in the same order as the *_INDEX constants, so COLOR_CODES[fColorIndex] gives the
   * color for a parsed index.
   */
  public static final int[] COLOR_CODES = new int[]{
      Color.parseColor(EVENT_COLOR_RED), 
      Color.parseColor(EVENT_COLOR_BLUE), 
      Color.parseColor(EVENT_COLOR_GREEN), 
      Color.parseColor(EVENT_COLOR_NONE)};
  
  /**
   * Holds the string the parsing constructor received; it stays "" for null input or for an
   * instance from getInstance.
   */
  public String originalStr = "";
  
  /**
   * Leaves every field at its Java default, so fTaskLogs and fDueDate are null until getInstance
   * assigns them.
   */
  private TxTaskJson() {
    //limit user from invoking classes
  }
  /**
   * The task title is cut from emodel.mTitle rather than from desc, so mTitle must already be set;
   * a title ":::Pay rent" gives mTaskTitle "Pay rent".
   */
  public static void copyDescFieldToModel(String desc, EventModel emodel){
    emodel.mDescription = desc;
    
    TxTaskJson tjson = TxTaskJson.string2Json(desc);
    emodel.mTaskLevel = tjson.fLevel;
    emodel.mTaskTotal = tjson.fTotal;
    emodel.mTaskColorIndex = tjson.fColorIndex;
    emodel.mTaskChecked = tjson.fChecked;
    emodel.mTaskTitle = getToDoTitleFromField(emodel.mTitle);
    emodel.mTaskShowAmt = tjson.fShowAmt;
    emodel.mTaskDueDate = tjson.fDueDate;
    emodel.mTaskSyncFlag = tjson.fSyncFlag;
    emodel.mTaskLogs = tjson.fTaskLogs;
    emodel.mTaskType = tjson.fType;
  }
  
  /**
   * The right-hand side is evaluated before the assignment, so eventModel2Json still sees the old
   * description. For example "Note\n:::\n,5,x\n:::1,,,,,," keeps "Note\n" and appends a block
   * freshly written from the model.
   */
  public static String copyEventModelToDescField(EventModel emodel){
    String desc = "";
    if (emodel.mDescription == null) {
      desc = "";
    }else{
      desc = emodel.mDescription;
      int cut = desc.indexOf(TODO_TITLE_MARKER); //cut out the Special Codes
      if (cut != -1){
        desc = desc.substring(0, cut);
      }
    }
    emodel.mDescription = (desc + json2String(eventModel2Json(emodel)));
    return emodel.mDescription;
  }
  
  /**
   * Every field that json2String reads is overwritten from the model, so the output depends only
   * on the model's task fields.
   */
  private static TxTaskJson eventModel2Json(EventModel emodel){
    TxTaskJson result = new TxTaskJson(emodel.mDescription);
    result.fLevel = emodel.mTaskLevel;
    result.fTotal = emodel.mTaskTotal;
    result.fColorIndex = emodel.mTaskColorIndex;
    result.fChecked = emodel.mTaskChecked;
    result.fShowAmt = emodel.mTaskShowAmt;
    result.fDueDate = emodel.mTaskDueDate;
    result.fSyncFlag = emodel.mTaskSyncFlag;
    result.fTaskLogs = emodel.mTaskLogs;
    result.fType = emodel.mTaskType;
    return result;
  }
  /**
   * Returns the text after the first "..", or the whole field if there is none; "Home..Shopping"
   * gives "Shopping".
   */
  public static String getCalendarTitleFromField(String field) {
    String calendarTitle = field;
    int cuttingPoint = calendarTitle.indexOf(CALENDAR_TITLE_FIELD_MARKER);
    if (cuttingPoint != -1) {
      cuttingPoint += CALENDAR_TITLE_FIELD_MARKER.length();
      calendarTitle = calendarTitle.substring(cuttingPoint);
    }
    return calendarTitle;
  }
  
  /**
   * Builds an instance without parsing; the logs list is stored as passed, so addLog needs it to
   * be non-null.
   */
  public static TxTaskJson getInstance(
      long eventId,
      String dueDate, int syncFlag, String title,int level, double total,boolean checked, 
      int showAmt, boolean sort, int colorIndex, int type, ArrayList<TaskLog> logs, ArrayList<TaskEvent> events){
    TxTaskJson result = new TxTaskJson();
    result.fEventId = eventId;
    
    result.fTitle =  title; 
    
    result.fLevel =  level;
    result.fTotal = total;
    result.fColorIndex = colorIndex;
    result.fChecked = checked;
    result.fSort = sort;
    result.fShowAmt = showAmt;
    result.fDueDate = dueDate;
    result.fSyncFlag = syncFlag;
    result.fTaskLogs = logs;
    result.fType = type;
    return result;
  }
  
  /**
   * Returns the last character of the field, upper-cased.
   * @param field
   * @return Display string
   */
  public static String getMemoTitleShortDisplayCode(String field) {
    // "memo" gives "O"; the field must be non-empty, because substring(len-1) needs len of at
    // least 1.
    String calendarTitle = field;
    int len = calendarTitle.length();
    calendarTitle = calendarTitle.substring(len-1).toUpperCase();
    return calendarTitle;
  }
  /**
   * Returns the text after the first ":::", so ":::Buy milk" gives "Buy milk", while "::#x" has no
   * ":::" and comes back unchanged.
   */
  public static String getToDoTitleFromField(String field){
    if (TextUtils.isEmpty(field)){
      return "";
    }
    String desc = field;
    int cut = desc.indexOf(TODO_TITLE_MARKER);
    if (cut != -1){
      cut += TODO_TITLE_MARKER.length();
      desc = desc.substring(cut);
    }
    return desc;
  }
  
  
  /**
   * Parsing originalFieldStr first carries its log records over, and the header fields are then
   * replaced from the list item. The result holds only the ":::" block, without any leading free
   * text.
   */
  public static String item2String(TxListItem listItem) {
    TxTaskJson result = string2Json(listItem.originalFieldStr);
    result.fEventId = listItem.fEventId;
    
    result.fTitle =  listItem.fTitle;
    result.fLevel =  listItem.fLevel;
    result.fTotal = listItem.fTotal;
    result.fColorIndex = listItem.fColorIndex;
    result.fChecked = listItem.fChecked;
    result.fShowAmt = listItem.fShowAmt;
    result.fDueDate = listItem.fDueDate;
    result.fSyncFlag = listItem.fSyncFlag;
    result.fType = listItem.fType;
    result.fSort = listItem.fSort;
    
    return json2String(result);
  }
  /**
   * One checked log of amount 2.5 with text "Call\nBob", level 1 and due date "" gives
   * ":::\n~,2.5,Call\rBob\n:::1,,,,,,".
   */
  private static String json2String(TxTaskJson tjson) {
    String jsonString = "";
    jsonString += ":::"+"\n";
    for (int i=0; tjson.fTaskLogs != null && i<tjson.fTaskLogs.size(); i++){
      // checked,amount,description
      TaskLog tl = tjson.fTaskLogs.get(i);
      String desc = tl.desc.replaceAll("\\n", "\r"); //keep multi-line descriptions on one line.
      if (TextUtils.isEmpty(desc) && tl.amt==0){
        continue; //don't write empty record to json.
      }
      
      jsonString += (tl.checked?"~":"")+",";
      // A double is concatenated in its Java form, so 3 is written as "3.0", and 0 is written as
      // an empty field.
      jsonString += (tl.amt==0?"":tl.amt)+",";
      jsonString += desc+"\n";
    }
    // The second ":::" ends the log records and starts the comma-separated header, in the order
    // the constructor reads it.
    jsonString += ":::";
    jsonString += (tjson.fLevel==0?"":tjson.fLevel)+",";
    jsonString += (!tjson.fChecked?"":"~")+",";
    jsonString += (tjson.fShowAmt==0?"":tjson.fShowAmt)+",";
    jsonString += (tjson.fSyncFlag==0?"":tjson.fSyncFlag)+",";
    jsonString += (tjson.fDueDate==null?"":tjson.fDueDate)+",";
    jsonString += (tjson.fColorIndex==0?"":tjson.fColorIndex)+",";
    jsonString += (tjson.fType==0?"":tjson.fType);  
    return jsonString;
  }
  public static TxTaskJson string2Json(String jsonString){ 
    return new TxTaskJson(jsonString);
  }
  /**
   * fTaskLogs is non-null only after the String constructor ran with non-null input, or after
   * getInstance got a non-null list; fTotal is not updated here.
   */
  public void addLog(String desc, double amt, boolean notDone){
    fTaskLogs.add(new TaskLog(desc, amt, notDone));
  }
  public static class TaskLog implements Serializable {
    private static final long serialVersionUID = -6487361708463325030L;
    public String desc;
    public double amt;
    public boolean checked;
    /**
     * The notDone argument is stored as checked, which json2String writes as "~".
     */
    public TaskLog(String desc,double amt, boolean notDone){
      this.desc = desc;
      this.amt = amt;
      
      this.checked = notDone;
    }
  }
  public static class TaskEvent implements Serializable {
    private static final long serialVersionUID = -3468673807117591432L;
    public long startMillis;
    public String title;
    public String owner;
    public TaskEvent(long startTime, String title, String owner){
      startMillis = startTime;
      this.title = title;
      this.owner = owner;
    }
  }
  /**
   * Null input returns before any defaults are set, leaving fTaskLogs and fDueDate null. Input
   * without ":::" gets the defaults and an empty log list.
   */
  public TxTaskJson(String s){
    if (s == null)return;
    
    originalStr = s;
    fLevel = 0;
    fTotal = 0;
    fColorIndex = 0;
    fChecked = false;
    fTitle = "";
    fShowAmt = 0;
    fDueDate = "";
    fSyncFlag = 0;
    fType = 0;
    
    fTaskLogs = new ArrayList<TaskLog>();  

    if (!s.contains(EVENT_DESCRIPTION_SEPERATOR))return;
    
    String fDescription, buf[]; 
    int p1;
    try{    
      fDescription = s.replaceAll("\r\n", "\n");
  
      p1 = fDescription.indexOf(":::"); if (p1==-1) return;
      // The second marker is searched for after the first one, so text with a single ":::" keeps
      // the defaults and an empty list.
      int p2 = fDescription.indexOf(":::", p1+3); if (p2==-1) return;
      buf = fDescription.substring(p1+3, p2).split("\n"); //log records between the two markers.
  
      // ::::::::::::::::::::::::::::::::::::::::::::::All detail records::::::::
      fTotal = 0;
      for (String log: buf){ //e.g. checked,amount,description
        if (TextUtils.isEmpty(log))continue; //skip the empty records.
        
        // A line with no comma gives p1 = -1 and p3 = -1, so both substring calls that use them
        // throw and are caught. The whole line then becomes the description, with amount 0 and
        // unchecked.
        p1 = log.indexOf(",");
        int p3 = log.indexOf(",",p1+1);
        String sign = "";
        boolean chked = false;
        double amt = 0;
        try{
            sign = log.substring(0,p1);
            chked = sign.equals("~");
        }catch(Exception e){ }
        try{
            // An unparseable amount leaves amt at 0 and fTotal unchanged, so fTotal sums only the
            // amounts that parse.
            amt = Double.valueOf(log.substring(p1+1,p3));
            fTotal += amt;
        }catch(Exception e){ }
        String moreDesc = "";
        try{
          moreDesc = log.substring(p3+1);
        }catch(Exception e){ }
        
        //if not empty, create record.
        if (!TextUtils.isEmpty(moreDesc) || amt!=0){
          moreDesc = moreDesc.replaceAll("\\r", "\n"); //restore multi-line descriptions.
          fTaskLogs.add(new TaskLog(moreDesc, amt, chked));
        }
      }
      
      // ::::::::::::::::::::::::::::::::::::::::::::::Task Details::::::::
      fDescription = fDescription.substring(p2+3);
      // String.split drops trailing empty strings, so "2,~,,,,," yields only two parts and the
      // later fields keep their defaults.
      buf = fDescription.split(",");
      if (buf.length >= 1){
        // A non-numeric value here or in a later integer field throws to the outer catch. That
        // field and all later ones keep their defaults, while the logs already parsed remain.
        fLevel = TextUtils.isEmpty(buf[0])?0:Integer.valueOf(buf[0]);
      }
      if (buf.length >= 2){
        fChecked = buf[1].equals("~");
      }
      if (buf.length >= 3){
        fShowAmt = TextUtils.isEmpty(buf[2])?0:Integer.valueOf(buf[2]);
      }
      if (buf.length >= 4){
        fSyncFlag = TextUtils.isEmpty(buf[3])?0:Integer.valueOf(buf[3]);
      }
      if (buf.length >= 5){
        fDueDate = buf[4];
      }
      if (buf.length >= 6){
        fColorIndex = TextUtils.isEmpty(buf[5])?0:Integer.valueOf(buf[5]);
      }
      if (buf.length >= 7){
        fType = TextUtils.isEmpty(buf[6])?0:Integer.valueOf(buf[6]);
      }
    }catch(Exception e){
    }

  }

}
