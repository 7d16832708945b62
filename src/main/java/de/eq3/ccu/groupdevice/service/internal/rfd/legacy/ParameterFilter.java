package de.eq3.ccu.groupdevice.service.internal.rfd.legacy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Class provides the feature to ignore specific parameters which are defined in
 * a separate text file. The file with file name specified in the constructor is
 * a simple text file containing all parameters line by line which should be
 * ignored.
 */
public class ParameterFilter {
    private HashMap<String, String> ignoreParameterMap = new HashMap<String, String>();

    /**
     * Constructs a new instance of {@code ParameterFilter} which reads the
     * parameters to filter from the given file. If the file does not exist, no
     * parameters will be filtered. Each parameter definition must be in one
     * separate line in the file.
     * 
     * @param filterFile
     *            path to the filter file
     */
    public ParameterFilter(String filterFile) {
        File file = new File(filterFile);
        if (file.exists()) {
            try (FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr)) {
                String zeile = br.readLine();
                while (zeile != null) {
                    ignoreParameterMap.put(zeile, zeile);
                    zeile = br.readLine();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }    
    
    public boolean ignoreParameter(String parameterName) {
        if (ignoreParameterMap.containsKey(parameterName)) {
            return true;
        } else {
            return false;
        }
    }
}
