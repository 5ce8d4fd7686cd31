package com.dortabex.center.bean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import org.msgpack.jackson.dataformat.MessagePackFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 手柄直连模式下发给设备的键位模板。Each key is its name "n", key code "c", key mode "m" and
 * position "x"/"y" (the first function's position, in pixels); each rocker is "r" (type), "x",
 * "y" and size "s". The same entries go out in three forms: JSON, one msgpack block per entry, or
 * the custom byte protocol.
 */
public class IKeyTemplate {

    private static final ObjectMapper msgpackMapper = new ObjectMapper(new MessagePackFactory());

    /** Key and rocker entries; names found in the map are replaced by its value. */
    static List<Map<String, Object>> entries(KeyMappingData.KeyTemplate template, Map<String, String> names) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (template == null) {
            return list;
        }
        if (template.getNormalKeyList() != null) {
            for (KeyMappingData.NormalKey key : template.getNormalKeyList()) {
                List<KeyMappingData.MultiFunctionKey> functions = key.getMultiFunctionKeyList();
                if (functions == null || functions.isEmpty() || functions.get(0).getPosition() == null) {
                    continue;
                }
                KeyMappingData.MultiFunctionKey function = functions.get(0);
                String name = key.getKeyName();
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("n", names != null && names.containsKey(name) ? names.get(name) : name);
                entry.put("c", key.getKeyCode());
                entry.put("m", function.getKeyMode());
                entry.put("x", Math.round(function.getPosition().getX()));
                entry.put("y", Math.round(function.getPosition().getY()));
                list.add(entry);
            }
        }
        if (template.getRockerList() != null) {
            for (KeyMappingData.Rocker rocker : template.getRockerList()) {
                if (rocker.getPosition() == null) {
                    continue;
                }
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("r", rocker.getRockerType());
                entry.put("x", Math.round(rocker.getPosition().getX()));
                entry.put("y", Math.round(rocker.getPosition().getY()));
                entry.put("s", rocker.getRockerSize());
                list.add(entry);
            }
        }
        return list;
    }

    static List<byte[]> toMsgpackBlocks(List<Map<String, Object>> entries) throws JsonProcessingException {
        List<byte[]> blocks = new ArrayList<>();
        for (Map<String, Object> entry : entries) {
            blocks.add(msgpackMapper.writeValueAsBytes(entry));
        }
        return blocks;
    }

    static String toJson(List<Map<String, Object>> entries) {
        return new Gson().toJson(entries);
    }

    public static List<byte[]> convert2IKeyTemplateByMsgpack(KeyMappingData.KeyTemplate template) throws JsonProcessingException {
        return toMsgpackBlocks(entries(template, null));
    }

    public static String convert2IKeyTemplateByJson(KeyMappingData.KeyTemplate template) {
        return toJson(entries(template, null));
    }

    /**
     * Entry 0 holds the header [keys, rockers]; entry i holds the i-th key as [code, mode, x, y]
     * or rocker as [0xFF, type, x, y, size], x and y as two big-endian bytes, size one byte.
     * DirFunProtocol.totalSize becomes the byte count of all entries.
     */
    public static Map<Integer, List<DirFunProtocol>> convert2IKeyTemplateByCustomProtocol(KeyMappingData.KeyTemplate template) {
        Map<Integer, List<DirFunProtocol>> map = new LinkedHashMap<>();
        List<Map<String, Object>> entries = entries(template, null);
        DirFunProtocol header = new DirFunProtocol();
        map.put(0, new ArrayList<>(Collections.singletonList(header)));
        int keys = 0;
        int total = 0;
        for (Map<String, Object> entry : entries) {
            DirFunProtocol fun = new DirFunProtocol();
            if (entry.containsKey("r")) {
                fun.funData.add((byte) 0xFF);
                fun.funData.add(((Integer) entry.get("r")).byteValue());
            } else {
                keys++;
                fun.funData.add(((Integer) entry.get("c")).byteValue());
                fun.funData.add(((Integer) entry.get("m")).byteValue());
            }
            addShort(fun, (Integer) entry.get("x"));
            addShort(fun, (Integer) entry.get("y"));
            if (entry.containsKey("s")) {
                fun.funData.add(((Integer) entry.get("s")).byteValue());
            }
            total += fun.funData.size();
            map.put(map.size(), new ArrayList<>(Collections.singletonList(fun)));
        }
        header.funData.add((byte) keys);
        header.funData.add((byte) (entries.size() - keys));
        DirFunProtocol.totalSize = total + header.funData.size();
        return map;
    }

    private static void addShort(DirFunProtocol fun, int value) {
        fun.funData.add((byte) (value >> 8));
        fun.funData.add((byte) value);
    }
}
