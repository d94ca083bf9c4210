package dev.dralaria.framework.utils.json;

/**
 * A JSON document read by JsonParser.
 */
public interface Json {

}
