package com.dortabex.center.bean;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 键盘（键鼠）直连模式的键位模板：与 IKeyTemplate 相同的条目，键名换成设备使用的两字符短名。
 */
public class IKeyBoardTemplate {

    /** Key name to the two-character name the device sends back in its FPS select reply. */
    public static final Map<String, String> simplifyNameMap = new HashMap<>();

    static {
        simplifyNameMap.put("Key_Mouse_Left", "ML");
        simplifyNameMap.put("Key_Mouse_Right", "MR");
        simplifyNameMap.put("Key_Mouse_Page", "MM");
        simplifyNameMap.put("Key_Mouse_Pageup", "MU");
        simplifyNameMap.put("Key_Mouse_Pagedown", "MD");
        simplifyNameMap.put("L_Ctrl", "LC");
        simplifyNameMap.put("R_Ctrl", "RC");
        simplifyNameMap.put("L_Shift", "LS");
        simplifyNameMap.put("R_Shift", "RS");
        simplifyNameMap.put("L_Alt", "LA");
        simplifyNameMap.put("R_Alt", "RA");
        simplifyNameMap.put("L_Win", "LW");
        simplifyNameMap.put("R_Win", "RW");
    }

    public static List<byte[]> convert2IKeyTemplateByMsgpack(KeyMappingData.KeyTemplate template) throws JsonProcessingException {
        return IKeyTemplate.toMsgpackBlocks(IKeyTemplate.entries(template, simplifyNameMap));
    }

    public static String convert2IKeyTemplateByJson(KeyMappingData.KeyTemplate template) {
        return IKeyTemplate.toJson(IKeyTemplate.entries(template, simplifyNameMap));
    }
}
