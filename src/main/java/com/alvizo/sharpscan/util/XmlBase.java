package com.alvizo.sharpscan.util;

/**
 * Base class for XML Serializer/Deserializer
 */
public class XmlBase {
}
