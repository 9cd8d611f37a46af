/*
 * Turns the generic parameters read by XmlConfigParser into an IndexConfig, one FieldIndexProp per
 * parameter keyed by its tag attribute, so several parameters with the same tag all end up in that
 * tag's list.
 */
package soltetec.util;

import java.util.ArrayList;

public class SoltetecSolrIndexConfig extends XmlConfigParser{   

    public  IndexConfig readIndexConf(String configPath) {

        ArrayList<ConfigParam> configParamList = super.read(configPath);
        IndexConfig result = new IndexConfig();

        for (ConfigParam configParam : configParamList) {
            String fieldName = configParam.getName();
            String tag = configParam.getAttribute("tag");
            String subfieldIncl = configParam.getAttribute("subfieldIncl");
            String subfieldExcl = configParam.getAttribute("subfieldExcl");
            String sfConcatStr = configParam.getAttribute("sfConcatStr");
            String firstFieldOnlyStr = configParam.getAttribute("firstFieldOnly");
            // Only the exact value "1" enables first-field-only; a missing attribute or any other
            // value leaves it false.
            boolean firstFieldOnly = firstFieldOnlyStr!=null && firstFieldOnlyStr.equals("1");
            
            result.add(tag, new FieldIndexProp(fieldName, subfieldIncl, subfieldExcl, sfConcatStr, firstFieldOnly));
        }        

        return result;
    }
}
