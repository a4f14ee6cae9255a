/*
 * Keeps the set of viewed contact ids as one comma-joined string in private SharedPreferences.
 * Every query rereads and splits that string, and every addId rewrites it whole.
 */
package com.hr.emails;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Mydb {
    Context context;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    public static final String PREFS = "NIZ_PREFERENCE";
    public static final String IDLIST = "ID_LIST";

    public Mydb (Context context){
        this.context = context;
        sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Seeds the key on first use so getList always finds a value; the seed "0,0" splits into
        // two "0" entries.
        if (!isInited()){
            addId("0,0");
        }
    }

    public ArrayList <String> getList(){
        if (isInited()){
            return commaToList(getViewedString());
        }else {
            return new ArrayList<>();
        }
    }
    public void addId(String id){
        ArrayList <String> all = getList();
        all.add(id);
        // For example, a stored "0,0,12" plus id 7 is written back as "0,0,12,7"; duplicates are
        // not filtered here.
        String listToSet = TextUtils.join(",", all);
        editor.putString(IDLIST, listToSet);
        editor.commit();
        editor.apply();
    }

    public boolean isInited(){
        if (getViewedString() == null){
            return false;
        }else {
            return true;
        }
    }

    public String getViewedString(){
        return sharedPreferences.getString(IDLIST, null);
    }

    public ArrayList<String> commaToList(String commaSepValues) {
        // Splits on commas and drops any whitespace around them, so "0, 12" yields "0" and "12".
        List<String> items = Arrays.asList(commaSepValues.split("\\s*,\\s*"));
        return new ArrayList<>(items);
    }

    public boolean isSet(String id){
        if (getList().contains(id)){
            return true;
        }else {
            return false;
        }
    }

}
