/*
 * Serializes an XMLGregorianCalendar as its day, eon, fractional second, hour, minute, month,
 * second, timezone and year, in that fixed order. read rebuilds it through DatatypeFactory after
 * merging eon and year back into one BigInteger year. copy clones the calendar and does not use
 * the stream form.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kryo {@link Serializer} implementation for {@link XMLGregorianCalendar}
 */
public class MuleXmlGregorianCalendarSerializer extends Serializer<XMLGregorianCalendar> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleXmlGregorianCalendarSerializer.class);

  @Override
  public void write(Kryo kryo, Output output, XMLGregorianCalendar calendar) {
    // Fields are written exactly as the getters return them, including
    // DatatypeConstants.FIELD_UNDEFINED, and read passes them unchanged to the factory. The int
    // flag and the field order must match read.
    output.writeInt(calendar.getDay(), false);
    // Eon and fractional second are written with their class, so a null for either round-trips.
    kryo.writeClassAndObject(output, calendar.getEon());
    kryo.writeClassAndObject(output, calendar.getFractionalSecond());
    output.writeInt(calendar.getHour(), false);
    output.writeInt(calendar.getMinute(), false);
    output.writeInt(calendar.getMonth(), false);
    output.writeInt(calendar.getSecond(), false);
    output.writeInt(calendar.getTimezone(), false);
    output.writeInt(calendar.getYear(), false);
  }

  @Override
  public XMLGregorianCalendar read(Kryo kryo, Input input, Class<XMLGregorianCalendar> type) {
    int day = input.readInt(false);
    BigInteger eon = (BigInteger) kryo.readClassAndObject(input);
    BigDecimal fractionalSecond = (BigDecimal) kryo.readClassAndObject(input);
    int hour = input.readInt(false);
    int minute = input.readInt(false);
    int month = input.readInt(false);
    int second = input.readInt(false);
    int timezone = input.readInt(false);
    int year = input.readInt(false);
    // The year field holds only the low part, and the eon supplies the rest. Eon 1000000000 plus
    // year 5 gives 1000000005; a null eon leaves 2024 as 2024. An undefined year stays a null year.
    BigInteger yearAndEon = year == DatatypeConstants.FIELD_UNDEFINED ? null : BigInteger.valueOf(year);
    if (eon != null) {
      yearAndEon = yearAndEon.add(eon);
    }
    // The message is formatted only when debug logging is enabled.
    LOGGER.debug("year: {}, month: {}, day: {}, hour: {}, minute: {}, second: {}, fracSec: {}, tz: {}, eon: {}, year+eon: {}",
                 year, month, day, hour, minute, second, fractionalSecond, timezone, eon, yearAndEon);
    try {
      // DatatypeFactory.newInstance looks up an implementation on every read. If none is found,
      // the checked exception is rethrown as a RuntimeException.
      return DatatypeFactory.newInstance().newXMLGregorianCalendar(yearAndEon, month, day, hour, minute, second,
                                                                   fractionalSecond, timezone);
    } catch (DatatypeConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public XMLGregorianCalendar copy(final Kryo kryo, final XMLGregorianCalendar original) {
    // clone gives an independent calendar without Kryo, so the kryo argument is not used.
    return (XMLGregorianCalendar) original.clone();
  }
}
