/*
 * Converts phone numbers between a dialed form and an international digits-only form that begins
 * with the country code. Three static tables, keyed by exact country-code strings and filled once
 * when the class loads, drive the conversion. normalize strips an international access prefix or a
 * leading zero and prepends the country code. toLocalNumber removes a matching country code and
 * decides whether a leading zero must be added. Both methods treat a null country code as "86" and
 * read the tables without changing them.
 */
package com.pririvan.clocall.util;

import java.util.HashMap;
import java.util.Map;

public class PhoneNumberFormat {
    /**
     * International access prefixes per country code. normalize tries each array in order and
     * strips the first prefix that begins the number, so the order within an array decides which
     * of two overlapping prefixes wins.
     */
    private static Map<String,String[]> intlPrefixes =  new HashMap<>();
    /**
     * Trunk prefixes per country code that normalize removes before it prepends the code. It
     * consults this table only after the leading-zero case, for numbers that do not begin with
     * "0".
     */
    private static Map<String,String[]> trunkPrefixes =  new HashMap<>();
    /**
     * Used only by toLocalNumber, which returns a number beginning with one of these prefixes
     * without adding a leading zero.
     */
    private static Map<String,String[]> mobilePrefixes =  new HashMap<>();
    static {
        // Lookups use the exact key after cleanup, so a caller's country code must equal one of
        // these strings; an unknown code skips the prefix step entirely. Entries holding only "+"
        // add no stripping, since a leading "+" returns before the table is read.
        intlPrefixes.put("599",new String[]{"+"});
        intlPrefixes.put("389",new String[]{"+"});
        intlPrefixes.put("590",new String[]{"+"});
        intlPrefixes.put("505",new String[]{"+"});
        intlPrefixes.put("220",new String[]{"+"});
        intlPrefixes.put("598",new String[]{"+"});
        intlPrefixes.put("216",new String[]{"+"});
        intlPrefixes.put("82",new String[]{"+"});
        intlPrefixes.put("52",new String[]{"+"});
        intlPrefixes.put("594",new String[]{"+"});
        intlPrefixes.put("596",new String[]{"+"});
        // Most entries also list "00"; normalize already strips a leading "00" for every code
        // before it reaches the table.
        intlPrefixes.put("992",new String[]{"+", "00"});
        intlPrefixes.put("961",new String[]{"+", "00"});
        intlPrefixes.put("592",new String[]{"+", "00"});
        intlPrefixes.put("234",new String[]{"+", "00"});
        intlPrefixes.put("261",new String[]{"+", "00"});
        intlPrefixes.put("1868",new String[]{"+", "00"});
        intlPrefixes.put("256",new String[]{"+", "00"});
        intlPrefixes.put("503",new String[]{"+", "00"});
        intlPrefixes.put("995",new String[]{"+", "00"});
        intlPrefixes.put("354",new String[]{"+", "00"});
        intlPrefixes.put("1809",new String[]{"+", "00"});
        intlPrefixes.put("242",new String[]{"+", "00"});
        intlPrefixes.put("243",new String[]{"+", "00"});
        intlPrefixes.put("974",new String[]{"+", "00"});
        intlPrefixes.put("212",new String[]{"+", "00"});
        intlPrefixes.put("260",new String[]{"+", "00"});
        intlPrefixes.put("591",new String[]{"+", "00"});
        intlPrefixes.put("232",new String[]{"+", "00"});
        intlPrefixes.put("248",new String[]{"+", "00"});
        intlPrefixes.put("350",new String[]{"+", "00"});
        intlPrefixes.put("963",new String[]{"+", "00"});
        intlPrefixes.put("257",new String[]{"+", "00"});
        intlPrefixes.put("236",new String[]{"+", "00"});
        intlPrefixes.put("266",new String[]{"+", "00"});
        intlPrefixes.put("268",new String[]{"+", "00"});
        intlPrefixes.put("229",new String[]{"+", "00"});
        intlPrefixes.put("231",new String[]{"+", "00"});
        intlPrefixes.put("250",new String[]{"+", "00"});
        intlPrefixes.put("228",new String[]{"+", "00"});
        intlPrefixes.put("376",new String[]{"+", "00"});
        intlPrefixes.put("689",new String[]{"+", "00"});
        intlPrefixes.put("238",new String[]{"+", "00"});
        intlPrefixes.put("218",new String[]{"+", "00"});
        intlPrefixes.put("235",new String[]{"+", "00"});
        intlPrefixes.put("251",new String[]{"+", "00"});
        intlPrefixes.put("501",new String[]{"+", "00"});
        intlPrefixes.put("226",new String[]{"+", "00"});
        intlPrefixes.put("240",new String[]{"+", "00"});
        intlPrefixes.put("265",new String[]{"+", "00"});
        intlPrefixes.put("223",new String[]{"+", "00"});
        intlPrefixes.put("227",new String[]{"+", "00"});
        intlPrefixes.put("221",new String[]{"+", "00"});
        intlPrefixes.put("249",new String[]{"+", "00"});
        intlPrefixes.put("993",new String[]{"+", "00"});
        intlPrefixes.put("691",new String[]{"+", "00"});
        intlPrefixes.put("245",new String[]{"+", "00"});
        intlPrefixes.put("253",new String[]{"+", "00"});
        intlPrefixes.put("211",new String[]{"+", "00"});
        intlPrefixes.put("224",new String[]{"+", "00"});
        intlPrefixes.put("222",new String[]{"+", "00"});
        intlPrefixes.put("86",new String[]{"+", "00"});
        intlPrefixes.put("84",new String[]{"+", "00"});
        intlPrefixes.put("960",new String[]{"+", "00"});
        intlPrefixes.put("255",new String[]{"+", "00"});
        intlPrefixes.put("263",new String[]{"+", "00"});
        intlPrefixes.put("95",new String[]{"+", "00"});
        intlPrefixes.put("975",new String[]{"+", "00"});
        intlPrefixes.put("967",new String[]{"+", "00"});
        intlPrefixes.put("258",new String[]{"+", "00"});
        intlPrefixes.put("262",new String[]{"+", "00"});
        intlPrefixes.put("1242",new String[]{"+", "00"});
        intlPrefixes.put("506",new String[]{"+", "00"});
        intlPrefixes.put("213",new String[]{"+", "00"});
        intlPrefixes.put("297",new String[]{"+", "00"});
        intlPrefixes.put("225",new String[]{"+", "00"});
        intlPrefixes.put("269",new String[]{"+", "00"});
        intlPrefixes.put("880",new String[]{"+", "00"});
        intlPrefixes.put("977",new String[]{"+", "00"});
        intlPrefixes.put("58",new String[]{"+", "00"});
        intlPrefixes.put("962",new String[]{"+", "00"});
        intlPrefixes.put("244",new String[]{"+", "00"});
        intlPrefixes.put("687",new String[]{"+", "00"});
        intlPrefixes.put("49",new String[]{"+", "00"});
        intlPrefixes.put("33",new String[]{"+", "00"});
        // With CC "60", "1330012345" matches the third prefix and normalizes to "12345", with no
        // country code prepended.
        intlPrefixes.put("60",new String[]{"+", "00", "13300"});
        intlPrefixes.put("334",new String[]{"+", "00"});
        intlPrefixes.put("377",new String[]{"+", "00"});
        intlPrefixes.put("34",new String[]{"+", "00"});
        intlPrefixes.put("64",new String[]{"+", "00"});
        intlPrefixes.put("420",new String[]{"+", "00"});
        intlPrefixes.put("853",new String[]{"+", "00"});
        intlPrefixes.put("61",new String[]{"+", "00"});
        intlPrefixes.put("30",new String[]{"+", "00"});
        intlPrefixes.put("48",new String[]{"+", "00"});
        intlPrefixes.put("36",new String[]{"+", "00"});
        intlPrefixes.put("43",new String[]{"+", "00"});
        intlPrefixes.put("63",new String[]{"+", "00"});
        intlPrefixes.put("31",new String[]{"+", "00"});
        intlPrefixes.put("421",new String[]{"+", "00"});
        intlPrefixes.put("92",new String[]{"+", "00"});
        intlPrefixes.put("375",new String[]{"+", "00"});
        intlPrefixes.put("973",new String[]{"+", "00"});
        intlPrefixes.put("46",new String[]{"+", "00"});
        // Keys of different lengths coexist. Lookup is by equality, not by longest prefix, so CC
        // "46485" and CC "46" select separate entries.
        intlPrefixes.put("46485",new String[]{"+", "00"});
        intlPrefixes.put("358",new String[]{"+", "00"});
        intlPrefixes.put("56",new String[]{"+", "00"});
        intlPrefixes.put("380",new String[]{"+", "00"});
        intlPrefixes.put("593",new String[]{"+", "00"});
        intlPrefixes.put("502",new String[]{"+", "00"});
        intlPrefixes.put("675",new String[]{"+", "00"});
        intlPrefixes.put("678",new String[]{"+", "00"});
        intlPrefixes.put("357",new String[]{"+", "00"});
        intlPrefixes.put("355",new String[]{"+", "00"});
        intlPrefixes.put("233",new String[]{"+", "00"});
        intlPrefixes.put("998",new String[]{"+", "00"});
        intlPrefixes.put("968",new String[]{"+", "00"});
        intlPrefixes.put("385",new String[]{"+", "00"});
        intlPrefixes.put("51",new String[]{"+", "00"});
        intlPrefixes.put("676",new String[]{"+", "00"});
        intlPrefixes.put("685",new String[]{"+", "00"});
        intlPrefixes.put("356",new String[]{"+", "00"});
        intlPrefixes.put("20",new String[]{"+", "00"});
        intlPrefixes.put("972",new String[]{"+", "00"});
        intlPrefixes.put("971",new String[]{"+", "00"});
        intlPrefixes.put("41",new String[]{"+", "00"});
        intlPrefixes.put("423",new String[]{"+", "00"});
        intlPrefixes.put("39",new String[]{"+", "00"});
        intlPrefixes.put("379",new String[]{"+", "00"});
        intlPrefixes.put("378",new String[]{"+", "00"});
        intlPrefixes.put("90",new String[]{"+", "00"});
        intlPrefixes.put("55",new String[]{"+", "00"});
        intlPrefixes.put("40",new String[]{"+", "00"});
        intlPrefixes.put("32",new String[]{"+", "00"});
        intlPrefixes.put("353",new String[]{"+", "00"});
        // Likewise "35191", "351291" and "351" are distinct keys; a CC of "351" never reaches the
        // longer entries.
        intlPrefixes.put("35191",new String[]{"+", "00"});
        intlPrefixes.put("351291",new String[]{"+", "00"});
        intlPrefixes.put("351",new String[]{"+", "00"});
        intlPrefixes.put("359",new String[]{"+", "00"});
        intlPrefixes.put("966",new String[]{"+", "00"});
        intlPrefixes.put("45",new String[]{"+", "00"});
        intlPrefixes.put("352",new String[]{"+", "00"});
        intlPrefixes.put("47",new String[]{"+", "00"});
        intlPrefixes.put("371",new String[]{"+", "00"});
        intlPrefixes.put("54",new String[]{"+", "00"});
        intlPrefixes.put("44",new String[]{"+", "00"});
        intlPrefixes.put("504",new String[]{"+", "00"});
        intlPrefixes.put("374",new String[]{"+", "00"});
        intlPrefixes.put("370",new String[]{"+", "00"});
        intlPrefixes.put("372",new String[]{"+", "00"});
        intlPrefixes.put("856",new String[]{"+", "00"});
        intlPrefixes.put("94",new String[]{"+", "00"});
        intlPrefixes.put("994",new String[]{"+", "00"});
        intlPrefixes.put("382",new String[]{"+", "00"});
        intlPrefixes.put("679",new String[]{"+", "00"});
        intlPrefixes.put("237",new String[]{"+", "00"});
        intlPrefixes.put("93",new String[]{"+", "00"});
        intlPrefixes.put("387",new String[]{"+", "00"});
        intlPrefixes.put("965",new String[]{"+", "00"});
        intlPrefixes.put("386",new String[]{"+", "00"});
        intlPrefixes.put("673",new String[]{"+", "00"});
        intlPrefixes.put("964",new String[]{"+", "00"});
        intlPrefixes.put("267",new String[]{"+", "00"});
        intlPrefixes.put("241",new String[]{"+", "00"});
        intlPrefixes.put("670",new String[]{"+", "00"});
        intlPrefixes.put("996",new String[]{"+", "00"});
        intlPrefixes.put("98",new String[]{"+", "00"});
        intlPrefixes.put("674",new String[]{"+", "00"});
        intlPrefixes.put("91",new String[]{"+", "00"});
        intlPrefixes.put("507",new String[]{"+", "00"});
        intlPrefixes.put("597",new String[]{"+", "00"});
        intlPrefixes.put("373",new String[]{"+", "00"});
        intlPrefixes.put("852",new String[]{"+", "00", "001"});
        intlPrefixes.put("230",new String[]{"+", "00", "060"});
        intlPrefixes.put("27",new String[]{"+", "00", "09"});
        intlPrefixes.put("53",new String[]{"+", "00", "119"});
        intlPrefixes.put("381",new String[]{"+", "00", "99"});
        intlPrefixes.put("254",new String[]{"+", "000"});
        intlPrefixes.put("66",new String[]{"+", "001"});
        intlPrefixes.put("976",new String[]{"+", "001"});
        intlPrefixes.put("855",new String[]{"+", "001", "007"});
        intlPrefixes.put("886",new String[]{"+", "002"});
        intlPrefixes.put("65",new String[]{"+", "002"});
        intlPrefixes.put("595",new String[]{"+", "003"});
        intlPrefixes.put("62",new String[]{"+", "007"});
        intlPrefixes.put("57",new String[]{"+", "009","007","005"});
        // With CC "81", "01044123" strips "010" and yields "44123". "0312345678" matches no prefix
        // and falls through to the leading-zero rule, giving "81312345678".
        intlPrefixes.put("81",new String[]{"+", "010"});
        intlPrefixes.put("1876",new String[]{"+", "011"});
        intlPrefixes.put("1869",new String[]{"+", "011"});
        intlPrefixes.put("1264",new String[]{"+", "011"});
        intlPrefixes.put("1246",new String[]{"+", "011"});
        intlPrefixes.put("1345",new String[]{"+", "011"});
        intlPrefixes.put("1473",new String[]{"+", "011"});
        intlPrefixes.put("1758",new String[]{"+", "011"});
        intlPrefixes.put("1268",new String[]{"+", "011"});
        intlPrefixes.put("1784",new String[]{"+", "011"});
        intlPrefixes.put("1649",new String[]{"+", "011"});
        intlPrefixes.put("509",new String[]{"+", "011"});
        intlPrefixes.put("1441",new String[]{"+", "011"});
        intlPrefixes.put("1767",new String[]{"+", "011"});
        intlPrefixes.put("1284",new String[]{"+", "011"});
        intlPrefixes.put("680",new String[]{"+", "011"});
        // With CC "1", "01144207" strips "011" and yields "44207"; the four-digit codes starting
        // with 1 are separate keys with the same prefixes.
        intlPrefixes.put("1",new String[]{"+", "011"});
        intlPrefixes.put("1787",new String[]{"+", "011"});
        intlPrefixes.put("1340",new String[]{"+", "011"});
        intlPrefixes.put("1671",new String[]{"+", "011"});
        intlPrefixes.put("1670",new String[]{"+", "011"});
        intlPrefixes.put("77",new String[]{"+", "810"});
        // With CC "7", "810" is tested before "811"; "77" is its own key.
        intlPrefixes.put("7",new String[]{"+", "810", "811"});
        intlPrefixes.put("264",new String[]{"+", "00"});

        trunkPrefixes.put("86", new String[]{"0"});
        trunkPrefixes.put("81", new String[]{"0"});

        // Only the "86" code has mobile prefixes, so for any other code toLocalNumber goes
        // straight to the leading-zero decision.
        mobilePrefixes.put("86", new String[]{"13", "14", "15", "16", "17", "18", "19", "400"});
    }

    // Converts a dialed number into international form (country code + number, no leading "+").
    public static String normalize(String number, String CC) {

        // A null country code defaults to "86"; a null number throws at the first startsWith call.
        if(CC == null){
            CC = "86";
        }

        // A number already in "+" or "00" form is returned without that prefix and before the
        // separator cleanup. So "+86 10-123" comes back as "86 10-123", with spaces and dashes
        // kept and CC ignored.
        if(number.startsWith("+")) {
            return number.substring(1);
        }

        if(number.startsWith("00")) {
            return number.substring(2);
        }
        // Separators are removed from both values so the table lookup and prefix tests see plain
        // digits; CC "+86" becomes "86". Other characters, such as dots or letters, stay.
        number = number.replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace(" ", "");
        CC = CC.replace("+","")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace(" ", "");
        // Only the entry for this exact code is consulted; null means an unknown code, and the
        // step is skipped.
        String[] intlPrefix = intlPrefixes.get(CC);
        if(intlPrefix != null) {
            for (String prefix : intlPrefix) {
                // An access prefix marks a number that already carries its own country code, so
                // the remainder is returned without prepending CC.
                if (number.startsWith(prefix))
                    return number.substring(prefix.length());
            }
        }
        // A single leading zero is treated as a local trunk digit and replaced by the country
        // code: "01012345678" with CC "86" becomes "861012345678".
        if(number.startsWith("0")){
            return CC + number.substring(1);
        }
        // Reached only for numbers that do not start with "0"; a matching trunk prefix is dropped
        // before the code is prepended.
        String[] trunkPrefix = trunkPrefixes.get(CC);
        if(trunkPrefix != null) {
            for (String prefix : trunkPrefix) {
                if (number.startsWith(prefix))
                    return CC + number.substring(prefix.length());
            }
        }
        // Any other number is taken as a national number: "13912345678" with CC "86" gives
        // "8613912345678".
        return CC + number;
    }

    // Converts an international number into the form dialed locally in the given country.
    static String toLocalNumber(String number, String CC) {

        // A null CC defaults to "86" as in normalize, but CC is compared as given, without
        // normalize's cleanup, so it must hold digits only to match.
        if(CC == null){
            CC = "86";
        }

        // Only one of "+" or "00" is removed, and separators are not cleaned, so the prefix tests
        // below run on the raw text.
        if(number.startsWith("+")) {
            number = number.substring(1);
        } else if(number.startsWith("00")){
            number = number.substring(2);
        }

        // A number whose start does not match CC as plain text is returned in "+" form: with CC
        // "86", "4412345" gives "+4412345". The test is a string prefix check, so CC "1" matches
        // any number starting with 1, such as "18005551234".
        if(!number.startsWith(CC)) {
            return "+" + number;
        }

        // The country code is cut off, and a mobile number is then returned as it stands:
        // "8613912345678" gives "13912345678".
        number = number.substring(CC.length());
        String[] mobilePrefix = mobilePrefixes.get(CC);
        if(mobilePrefix != null) {
            for (String prefix : mobilePrefix) {
                if (number.startsWith(prefix))
                    return number;
            }
        }
        // A remainder that starts with exactly one "0" is kept; one starting with "00" or any
        // other digit gets "0" prepended, so "861012345678" with CC "86" gives "01012345678".
        if(number.startsWith("0") && !number.startsWith("00")) {
            return number;
        }
        return "0"+number;
    }
}
