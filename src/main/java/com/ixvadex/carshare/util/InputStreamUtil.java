package com.ixvadex.carshare.util;

import java.io.InputStream;
import java.util.Scanner;

public class InputStreamUtil {

    /**
     * Reads the whole stream as UTF-8 text; an empty stream gives "".
     */
    public static String convertStreamToString(InputStream inputStream) {
        Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
