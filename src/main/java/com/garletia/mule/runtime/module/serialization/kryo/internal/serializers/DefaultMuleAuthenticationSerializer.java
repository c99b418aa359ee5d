/*
 * Writes a DefaultMuleAuthentication as three nullable values: the credentials as the characters
 * of their string form, the properties as a HashMap and the principal as a String. read rebuilds
 * it by making new DefaultMuleCredentials from that principal and those characters.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;

/**
 * Serializes a DefaultMuleAuthentication
 */
public class DefaultMuleAuthenticationSerializer extends Serializer<DefaultMuleAuthentication> {

  @Override
  public void write(Kryo kryo, Output output, DefaultMuleAuthentication object) {
    kryo.writeObjectOrNull(output, object.getCredentials().toString().toCharArray(), char[].class);
    // No class tag is written for the map, so read must use the same HashMap.class.
    kryo.writeObjectOrNull(output, object.getProperties(), HashMap.class);
    kryo.writeObjectOrNull(output, object.getPrincipal(), String.class);
  }

  @Override
  public DefaultMuleAuthentication read(Kryo kryo, Input input, Class<DefaultMuleAuthentication> type) {
    char[] credentials = kryo.readObjectOrNull(input, char[].class);
    Map<String, Object> properties = kryo.readObjectOrNull(input, HashMap.class);
    String user = kryo.readObjectOrNull(input, String.class);

    // The principal, read third, becomes the user of the new credentials, so both values come back
    // from one DefaultMuleCredentials.
    DefaultMuleAuthentication authentication = new DefaultMuleAuthentication(new DefaultMuleCredentials(user, credentials));
    // When the properties are null, setProperties is skipped; otherwise the value returned by
    // setProperties is what the caller gets.
    if (properties != null) {
      return authentication.setProperties(properties);
    } else {
      return authentication;
    }
  }
}
