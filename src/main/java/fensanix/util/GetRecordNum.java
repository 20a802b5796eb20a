/*
 * Splits a hex string of length-prefixed records into a list. Each record starts with a one-byte
 * length written as two hex digits, and each stored piece keeps that prefix plus the bytes it
 * counts.
 */
package fensanix.util;

import android.util.Log;

import java.util.ArrayList;

public class GetRecordNum {
    private String number;
    private int index;
    public ArrayList<String> arrayList;

    public GetRecordNum(String number) {
        this.number = number;
    }

    /**
     * Read offset in hex characters; it is kept in the object between calls to getArrayList.
     */
    private int firstNumber = 0;

    public void getArrayList() {
        Log.e("GetRecord", "number:" + number.length());
        Log.e("GetRecord", "number:" + number);
        arrayList = new ArrayList<String>();
        for (int i = 1; i <= number.length(); i++) {
            int parseNm = Integer.parseInt(number.substring(firstNumber, firstNumber + 2), 16);
            // A zero length byte ends the list, e.g. 03AABBCC00 yields the single record 03AABBCC
            // and the offset moves from 0 to 8.
            if (parseNm == 0) {
                break;
            } else {
                String substring = number.substring(firstNumber, firstNumber + parseNm * 2 + 2);
                Log.e("GetRecord", "substring:" + substring);
                arrayList.add(substring);
                firstNumber = parseNm * 2 + firstNumber + 2;
                if (firstNumber >= number.length()) {
                    break;
                } else {
                    index = i;
                    Log.e("GetRecord", "index:" + index);
                }
            }
        }
    }


}
