/*
 * Static helpers over parallel arrays in which itemKeyList[i] maps to itemValueList[i], so the
 * value array must be at least as long as the key array. They turn keys into display values, drop
 * repeated values, and find where a key's value sits in a list.
 */
package com.symerel.snowcap.capture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class OptionMapper {

	//
	// インデックス位置に応じてKeyとValueのリストから要素検索を行う.
	/**
	 * @param strValue Search Key.
	 * 
	 * @return -1 : not found <br> or index in strEntryValueList
	 * */
	public static int indexOfMappedValue(String strValue, String[] itemKeyList, String[] itemValueList, ArrayList strEntryValueList){

		// Only the first matching key counts. For example, keys {a, b}, values {X, Y}, strValue b
		// and entries [Y, X] give 0, and a missing key or value gives -1.
		int keyListIndex = -1;
        for(int i = 0; i < itemKeyList.length; i++)
        {
            if(itemKeyList[i].compareTo(strValue) == 0)
            {
                keyListIndex = i;
                break;
            }
        }

        int parameterIndex = -1;
        if(keyListIndex != -1)
        {
        	for(int i = 0; i < strEntryValueList.size(); i++)
            {
                if(((String)strEntryValueList.get(i)).compareTo(itemValueList[keyListIndex]) == 0)
                {
                    parameterIndex = i;
                    break;
                }
            }
        }

        return parameterIndex;
	}

	/**
	 * @param strKey Search Key.
	 * 
	 * @return -1 : not found <br> or last index in values
	 */
	public static int lastIndexOfMappedValue(List values, String[] itemKeyList, String[] itemValueList, String strKey){

		int index = -1;

		// Every matching key is tried and each hit overwrites index, so the result is the last
		// position found for the last key whose value appears.
		for (int i = 0; i < itemKeyList.length; ++i) {
			String key = itemKeyList[i];
			if (key.compareTo(strKey) == 0) {
				String value = itemValueList[i];
				for (int j = 0; j < values.size(); ++j) {
					if (((String)values.get(j)).compareTo(value) == 0) {
						index = j;
					}
				}
			}
		}

		return index;
	}

	/**
	 * previewListの内容は変更しない.
	 * previewListとitemKeyListを使用して
	 * itemValueListより表示用リストの作成を行う.
	 * 
	 * @return ArrayList
	 **/
	public static ArrayList mapKeysToValues(List previewList, String[] itemKeyList, String[] itemValueList){

		ArrayList optionsList = new ArrayList();

        List dstvalues = Arrays.asList(itemValueList);
        List srckeys = Arrays.asList(itemKeyList);
        for(int i = 0; i < previewList.size(); i++)
        {
            for(int j = 0; j < srckeys.size(); j++)
            {
                // Each entry takes its first matching key's value, and entries with no key are
                // dropped. For example, keys {k1, k2, k3}, values {A, B, A} and entries [k3, k2,
                // k1] give [A, B], because k1's A is already in the list.
                if(((String)previewList.get(i)).compareTo((String)srckeys.get(j)) == 0)
                {
                    String option = (String)dstvalues.get(j);
                    boolean bSkip = false;
                    for(int k = 0; k < optionsList.size(); k++)
                    {
                        if(((String)optionsList.get(k)).compareTo(option) != 0)
                            continue;
                        bSkip = true;
                        break;
                    }

                    if(!bSkip)
                        optionsList.add(option);
                    break;
                }
            }
        }
        return optionsList;
	}
}
