/*
 * Gson serializer for Double values that hands every call, with its type and context, to
 * V2rayConfig.serializeDouble and returns that result unchanged.
 */
package app.json;

import com.ralratia.vpn.dto.V2rayConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class DoubleSerializer implements JsonSerializer<Double> {
  public DoubleSerializer() {
  }

  @Override
  public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
    return V2rayConfig.serializeDouble(src, typeOfSrc, context);
  }
}
