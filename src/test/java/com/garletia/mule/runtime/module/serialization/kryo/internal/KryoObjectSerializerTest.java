package com.garletia.mule.runtime.module.serialization.kryo.internal;

import static java.util.Collections.reverseOrder;
import static java.util.Collections.synchronizedCollection;
import static java.util.Collections.synchronizedList;
import static java.util.Collections.synchronizedMap;
import static java.util.Collections.synchronizedSet;
import static java.util.Collections.synchronizedSortedMap;
import static java.util.Collections.synchronizedSortedSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.security.DefaultSecurityContext;

class KryoObjectSerializerTest {

  private static KryoObjectSerializer serializer;

  @BeforeAll
  static void joinSerializer() throws Exception {
    serializer = new KryoObjectSerializer();
    initialiseIfNeeded(serializer, true, new DefaultMuleContext());
  }

  static <T> T roundTrip(Object object) {
    return serializer.deserialize(serializer.serialize(object));
  }

  static Stream<Object> synchronizedCollections() {
    TreeSet<String> descending = new TreeSet<>(reverseOrder());
    descending.addAll(List.of("a", "b"));
    return Stream.of(synchronizedCollection(new ArrayList<>(List.of("a", "b"))),
                     synchronizedList(new ArrayList<>(List.of("a", "b"))),
                     synchronizedList(new LinkedList<>(List.of("a", "b"))),
                     synchronizedSet(new HashSet<>(List.of("a", "b"))),
                     synchronizedSortedSet(descending),
                     synchronizedMap(new HashMap<>(Map.of("a", 1))),
                     synchronizedSortedMap(new TreeMap<>(Map.of("a", 1, "b", 2))));
  }

  @ParameterizedTest
  @MethodSource("synchronizedCollections")
  void synchronizedCollectionKeepsItsWrapperKind(Object collection) {
    Object read = roundTrip(collection);
    assertSame(collection.getClass(), read.getClass());
    assertEquals(collection.toString(), read.toString());
  }

  @Test
  void xmlGregorianCalendarKeepsItsEon() throws Exception {
    XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-05-06T07:08:09.123+02:00");
    calendar.setYear(new BigInteger("1000002024"));
    XMLGregorianCalendar read = roundTrip(calendar);
    assertEquals(calendar.toXMLFormat(), read.toXMLFormat());
  }

  @Test
  void holdersKeepTheirValues() {
    Either<String, Integer> left = roundTrip(Either.left("l"));
    Either<String, Integer> right = roundTrip(Either.right(3));
    assertEquals("l", left.getLeft());
    assertNull(left.getRight());
    assertEquals(3, right.getRight());
    assertNull(right.getLeft());
    assertEquals(Map.entry("k", 1), roundTrip(Map.entry("k", 1)));
    assertEquals("v", ((AtomicReference<?>) roundTrip(new AtomicReference<>("v"))).get());
  }

  @Test
  void bulkResultKeepsItsItems() {
    BulkOperationResult<String> result = roundTrip(BulkOperationResult.<String>builder().setId("op").setSuccessful(false)
        .addItem(BulkItem.<String>builder().setRecordId("1").setPayload("p"))
        .addItem(BulkItem.<String>builder().setRecordId("2").setSuccessful(false).setMessage("m").setStatusCode("500")
            .setException(new IllegalStateException("bad")))
        .build());

    assertEquals("op", result.getId());
    assertFalse(result.isSuccessful());
    BulkItem<String> succeeded = result.getItems().get(0);
    assertEquals("1", succeeded.getId());
    assertEquals("p", succeeded.getPayload());
    assertTrue(succeeded.isSuccessful());
    BulkItem<String> failed = result.getItems().get(1);
    assertEquals("2", failed.getId());
    assertFalse(failed.isSuccessful());
    assertEquals("m", failed.getMessage());
    assertEquals("500", failed.getStatusCode());
    assertEquals("bad", failed.getException().getMessage());
  }

  @Test
  void securityContextKeepsItsAuthentication() {
    DefaultMuleAuthentication authentication =
        new DefaultMuleAuthentication(new DefaultMuleCredentials("user", "secret".toCharArray()));
    SecurityContext context = roundTrip(new DefaultSecurityContext(authentication.setProperties(Map.of("role", "admin"))));

    Authentication read = context.getAuthentication();
    assertEquals("user", read.getPrincipal());
    assertEquals("secret", read.getCredentials());
    assertEquals(Map.of("role", "admin"), read.getProperties());
    assertNull(((Authentication) roundTrip(authentication)).getProperties());
  }
}
