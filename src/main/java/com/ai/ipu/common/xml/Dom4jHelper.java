/*
 * Parses XML text once into a dom4j Document and flattens it into an ordered map keyed by element
 * path, with each element's trimmed text as the value and each attribute keyed by path, '@' and
 * its name.
 */
package com.ai.ipu.common.xml;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 基于dom4j的XML解析类
 */
public class Dom4jHelper {
    private final Document document;

    /**
     * 解析XML文本
     *
     * @param xml      XML文本
     * @param encoding 编码
     * @throws Exception 文本不是合法XML
     */
    public Dom4jHelper(String xml, String encoding) throws Exception {
        SAXReader reader = new SAXReader();
        // The same encoding turns the String into bytes below and tells the reader how to decode
        // them, so the two always agree.
        reader.setEncoding(encoding);
        document = reader.read(new ByteArrayInputStream(xml.getBytes(encoding)));
    }

    /**
     * 取整个文档：元素自根起的路径(以'/'连接)对应其去除首尾空白的文本，属性以元素路径+'@'+属性名为键
     *
     * @return 路径与值的映射
     */
    public Map<String, String> getAll() {
        // LinkedHashMap keeps document order: an element's own entry, then its attributes, then
        // its children depth-first.
        Map<String, String> all = new LinkedHashMap<>();
        collect(document.getRootElement(), document.getRootElement().getName(), all);
        return all;
    }

    /**
     * For <config><app name="demo"><timeout>30</timeout></app></config> this yields config="",
     * config/app="", config/app@name=demo and config/app/timeout=30.
     */
    private void collect(Element element, String path, Map<String, String> all) {
        all.put(path, element.getTextTrim());
        for (Attribute attribute : element.attributes()) {
            all.put(path + "@" + attribute.getName(), attribute.getValue());
        }
        for (Element child : element.elements()) {
            // Sibling elements with the same name share a path, so the later one overwrites the
            // earlier entry.
            collect(child, path + "/" + child.getName(), all);
        }
    }
}
