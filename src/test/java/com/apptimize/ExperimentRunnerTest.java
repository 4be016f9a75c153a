/*
 * Robolectric tests for ExperimentRunner over a real ExperimentEngine, ValueSource, queues and
 * RuntimeState, so each test can put values straight into the ValueSource and check what the
 * runner returns, runs, reports or queues. Checkout is a code-block test whose methods record
 * their names in ran, which shows which variant actually ran. JUnit builds a new instance for each
 * test method, so the fields start fresh every time.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExperimentRunnerTest {
  private final ValueSource values = new ValueSource();
  private final EventQueue metricQueue = new EventQueue();
  private final EventQueue eventQueue = new EventQueue();
  private final ExperimentEngine engine = new ExperimentEngine(values, metricQueue, eventQueue);
  private final RuntimeState runtime = new RuntimeState();
  private final ExperimentRunner runner = new ExperimentRunner(engine, values, runtime, null,
      "app", metricQueue, eventQueue, new ApptimizeOptions());
  private final Checkout checkout = new Checkout();

  public static class Checkout extends ApptimizeTest {
    final List<String> ran = new ArrayList<>();
    /**
     * A single shared instance, so a test can check with assertSame that the exact exception
     * thrown is handed back.
     */
    static final RuntimeException failure = new IllegalStateException();

    public void baseline() {
      ran.add("baseline");
    }

    public void variantA() {
      ran.add("variantA");
    }

    public void failing() {
      throw failure;
    }

    /**
     * Declares a checked exception; the tests expect the runner to run baseline instead of this
     * method.
     */
    public void checked() throws Exception {
      ran.add("checked");
    }

    /**
     * Throws an Error rather than an Exception; the runner is expected to fall back to baseline
     * and return null.
     */
    public void broken() {
      throw new NoClassDefFoundError("Missing");
    }
  }

  private void inForce(String variant) {
    // Files the test under its plain name, which is the key findValue looks up; the type and value
    // are null because only the variant name matters here.
    values.put("checkout", new TestSpec("checkout", variant, false, null, null));
  }

  @Test
  public void runTestRunsTheVariantInForceAndHandsBackItsFailure() {
    inForce("variantA");
    assertNull(runner.runTest("checkout", checkout));
    inForce("failing");
    // The thrown exception is returned, not rethrown, and failing adds nothing to ran because it
    // throws before it could.
    assertSame(Checkout.failure, runner.runTest("checkout", checkout));
    assertEquals(Arrays.asList("variantA"), checkout.ran);
  }

  @Test
  public void runTestRunsTheBaselineWithoutARunnableVariant() {
    // Four fallbacks to baseline: no value in force, a variant with no matching method, a method
    // that declares a checked exception, and a method that throws an Error.
    runner.runTest("checkout", checkout);
    inForce("missing");
    runner.runTest("checkout", checkout);
    inForce("checked");
    runner.runTest("checkout", checkout);
    inForce("broken");
    assertNull(runner.runTest("checkout", checkout));
    assertEquals(Arrays.asList("baseline", "baseline", "baseline", "baseline"), checkout.ran);
  }

  @Test
  public void runTestByNameRunsTheNamedVariant() {
    // Runs the given variant directly, with nothing in the ValueSource.
    assertNull(runner.runTestByName(checkout, "checkout", "variantA"));
    assertEquals(Arrays.asList("variantA"), checkout.ran);
  }

  @Test
  public void getVariableGivesTheValueInForceOrTheDefault() {
    ApptimizeVar<Integer> size = new ApptimizeVar<>("size", Integer.class, 1);
    // With nothing in force, the default 1 comes back.
    assertEquals(1, (int) runner.getVariable(size));
    values.put("size", new TestValue(Integer.class, 5, false));
    assertEquals(5, (int) runner.getVariable(size));
    // usesDefault set to true overrides the stored 5 and gives back the default.
    values.put("size", new TestValue(Integer.class, 5, true));
    assertEquals(1, (int) runner.getVariable(size));
    // A variable with a category needs a StringValue of the same category.
    values.put("title", new StringValue("Hi", "home", false));
    assertEquals("Hi", runner.getVariable(new ApptimizeVar<>("title", String.class, "", "home")));
    assertTrue(runtime.getRuntimeInfo().getErrors().isEmpty());
  }

  @Test
  public void getVariableReportsATypeOrCategoryMismatch() {
    // Three mismatches each fall back to the default and report one VARIABLE_MISMATCH: the wrong
    // type, a category on the variable but none on a plain TestValue, and two different
    // categories.
    values.put("size", new TestValue(String.class, "5", false));
    assertEquals(1, (int) runner.getVariable(new ApptimizeVar<>("size", Integer.class, 1)));
    values.put("size", new TestValue(Integer.class, 5, false));
    assertEquals(1, (int) runner.getVariable(new ApptimizeVar<>("size", Integer.class, 1, "home")));
    values.put("title", new StringValue("Hi", "cart", false));
    assertEquals("", runner.getVariable(new ApptimizeVar<>("title", String.class, "", "home")));
    assertEquals(Collections.nCopies(3, ErrorCode.VARIABLE_MISMATCH),
        runtime.getRuntimeInfo().getErrors());
  }

  @Test
  public void metricsAndEventsReachTheirQueuesWhenFlushed() {
    runner.recordMetric("spent", 2);
    runner.incrementMetric("spent", 3);
    runner.trackEvent("bought", EventKind.CUSTOM, Collections.singletonMap("item", "hat"));
    // Entries wait in the buffer until a flush.
    assertTrue(metricQueue.getEntries().isEmpty());
    runner.flushQueues();
    // The second flush finds the buffer empty, so the count stays at two.
    runner.flushQueues();
    // Each metric entry holds the running total: 2, then 2 + 3.
    assertEquals(2.0, metricQueue.getEntries().get(0).get("value"));
    assertEquals(5.0, metricQueue.getEntries().get(1).get("value"));
    assertEquals(2, metricQueue.getEntries().size());
    Map<String, Object> event = eventQueue.getEntries().get(0);
    assertEquals("bought", event.get("name"));
    assertEquals(EventKind.CUSTOM, event.get("kind"));
    assertEquals("hat", ((Map<?, ?>) event.get("userInfo")).get("item"));
    assertEquals(1, eventQueue.getEntries().size());
  }

  @Test
  public void userAttributesOverThoseForEveryUser() {
    UserContext ann = new UserContext("ann");
    runner.setAttribute("plan", "free");
    runner.setAttribute("lang", "en");
    runner.setUserAttribute(ann, "plan", "pro");
    runner.setUserAttributes(ann, Collections.singletonMap("age", 30));
    assertEquals("pro", runner.getUserAttributes(ann).get("plan"));
    assertEquals("en", runner.getUserAttributes(ann).get("lang"));
    assertEquals(30, runner.getUserAttributes(ann).get("age"));
    // Clearing the user drops only that user's own attributes, so the global plan shows through
    // again.
    runner.clearUser(ann);
    assertEquals("free", runner.getUserAttributes(ann).get("plan"));
    assertNull(runner.getUserAttributes(ann).get("age"));
  }

  @Test
  public void participationReachesTestInfosAndListeners() {
    List<String> told = new ArrayList<>();
    runner.addExperimentListener((name, variant) -> told.add(name + "/" + variant));
    inForce("variantA");
    values.put("size", new TestValue(Integer.class, 5, false));
    // Before anything runs, the test is in force but not yet marked as used.
    assertEquals(false, runner.getTestInfos().get("checkout").userHasParticipated());
    runner.runTest("checkout", checkout);
    runner.getVariable(new ApptimizeVar<>("size", Integer.class, 1));
    // Listeners hear both uses in order; the variable has no variant, hence null.
    assertEquals(Arrays.asList("checkout/variantA", "size/null"), told);
    assertEquals("variantA", runner.getTestInfos().get("checkout").getVariantName());
    assertTrue(runner.getTestInfos().get("checkout").userHasParticipated());
    // Removing the value leaves no TestSpec for the test infos, and the next run falls back to
    // baseline.
    runner.clearExperiment("checkout");
    assertTrue(runner.getTestInfos().isEmpty());
    runner.runTest("checkout", checkout);
    assertEquals(Arrays.asList("variantA", "baseline"), checkout.ran);
  }

  @Test
  public void sessionIdStaysAndEventHistoryKeepsEveryEvent() {
    // 36 is the length of a UUID in its standard text form, and the id stays fixed for the
    // engine's life.
    assertEquals(36, runner.getSessionId().length());
    assertEquals(runner.getSessionId(), runner.getSessionId());
    // Fifty events in a tight loop mostly share milliseconds; the key shifting in trackEvent keeps
    // every one of them.
    for (int i = 0; i < 50; i++) {
      runner.trackEvent("tap", EventKind.CUSTOM, Collections.emptyMap());
    }
    assertEquals(50, runner.getEventHistory().size());
  }

  @Test
  public void propertiesAreTrimmedAndBadOnesRefused() {
    // Every string getter reads this one padded value back trimmed, getLongProperty parses it as
    // 42, and getFlagProperty reads text that isn't a boolean as false.
    Properties properties = new Properties();
    properties.setProperty("", " 42 ");
    ExperimentRunner.validateProperties(properties);
    assertEquals("42", ExperimentRunner.getApiKey(properties));
    assertEquals("42", ExperimentRunner.getServerUrl(properties));
    assertEquals("42", ExperimentRunner.getRawProperty(properties));
    assertEquals("42", ExperimentRunner.getBuildType(properties));
    assertEquals(42L, (long) ExperimentRunner.getLongProperty(properties));
    assertEquals(false, ExperimentRunner.getFlagProperty(properties));
    properties.setProperty("", "true");
    assertEquals(true, ExperimentRunner.getOptionalBoolean(properties));
    // With no properties at all, the optional boolean is null, not false.
    assertNull(ExperimentRunner.getOptionalBoolean(new Properties()));
    properties.setProperty("", "x");
    try {
      // Text that isn't a number makes getLongProperty throw ConfigException.
      ExperimentRunner.getLongProperty(properties);
      fail();
    } catch (ConfigException expected) {
    }
    // An extra region property makes validateProperties refuse the whole set.
    properties.setProperty("region", "eu");
    try {
      ExperimentRunner.validateProperties(properties);
      fail();
    } catch (ConfigException expected) {
    }
  }
}
