/*
 * Looks up display texts by key in a wrapped map, giving an empty string when the map is null or
 * lacks the key.
 */
package net.galrorex.futurabt.global;

import java.util.Map;

public class Language {
    
    Map<String, String> m_map = null;
    
    public Language(Map<String, String> map) { m_map = map; }
    
    public String get(String term) {
        
        String out = "";
        
        if(m_map!=null) {
            if(m_map.containsKey(term)) {
                out = m_map.get(term);
            }
        }
        
        return out;
        
    }
    
}
