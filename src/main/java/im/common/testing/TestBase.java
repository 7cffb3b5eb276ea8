/*
 * Gives JUnit tests a base class with assertion helpers and a stack of resources to close after
 * each test. Failed assertions go through failWithValues and fail, which build a message with the
 * expected and actual values and call Assert.fail. baseSetup clears the teardown stack, resets the
 * clock to real time and then calls onSetup. baseTearDown calls onTearDown and then closes every
 * registered resource in reverse order of registration.
 */
package im.common.testing;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.Safe;
import im.common.time.Clock;

import java.util.Stack;

import javax.annotation.Nullable;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

/**
 * Base class for unit tests.
 * Provides assertion functions and handles temp dirs.
 */
public abstract class TestBase {

  /**
   * Registers a resource to be closed after the current test and returns it, so the call can wrap
   * a creation expression as tempDir does.
   */
  public static <T extends AutoCloseable> T addTeardown(T tearDown) {
    _tearDowns.push(tearDown);
    return tearDown;
  }

  /**
   * Static, so every test class shares one stack; baseSetup clears it before each test.
   */
  private static Stack<AutoCloseable> _tearDowns = new Stack<AutoCloseable>();

  /**
   * Returns true when both are the same reference or both are null. Otherwise equals is called in
   * both directions, and the result is returned only if the two directions agree.
   */
  private <T> boolean areEqual(@Nullable T expected, @Nullable T actual) {
    if (expected == actual) return true;
    if (expected == null || actual == null) return false;

    boolean oneWay = expected.equals(actual);
    boolean otherWay = actual.equals(expected);

    if (oneWay != otherWay) {
      // equals should be symmetric; flag types whose comparison disagrees by direction
      throw ProgramError.withMessage("Equals mismatch\nComparing %s with %s\nforwards is %s, backwards is %s", expected, actual, oneWay, otherWay);
    }

    return oneWay;
  }

  public void assertContains(String search, String actualString) {
    assertContains("check for " + search + " in string", search, actualString);
  }

  public void assertContains(String message, String search, String actualString) {
    assertNotNull("actual value", actualString);
    if (actualString.contains(search)) return;

    failWithValues(search, actualString, message);
  }

  /**
   * Compares with expectedItem.equals, so expectedItem must not be null; an empty list always
   * fails.
   */
  public <T> void assertContains(String message, T expectedItem, Iterable<T> actualList) {
    for (T item : actualList) {
      if (expectedItem.equals(item)) return;
    }
    failWithValues(Safe.string(expectedItem), Safe.string(actualList), message);
  }

  public <T> void assertContains(T expectedItem, Iterable<T> actualList) {
    assertContains("check the list contains " + Safe.string(expectedItem), expectedItem, actualList);
  }

  public void assertDoesNotContain(String search, String actualString) {
    assertDoesNotContain("check string doesn't have " + search, search, actualString);
  }

  public void assertDoesNotContain(String message, String search, String actualString) {
    if(!actualString.contains(search)) return;

    failWithValues(search, actualString, message);
  }

  /**
   * Fails on the first matching item; Assert.fail throws, so later items are not checked.
   */
  public <T> void assertDoesNotContain(String message, T expectedItem, Iterable<T> actualList) {
    for (T item : actualList) {
      if (expectedItem.equals(item)) failWithValues(Safe.string(expectedItem), Safe.string(actualList), message);
    }
  }

  public <T> void assertDoesNotContain(T expectedItem, Iterable<T> actualList) {
    assertDoesNotContain("check the list does not contain " + Safe.string(expectedItem), expectedItem, actualList);
  }

  public void assertEndsWith(String expectedEnding, @Nullable String actualString) {
    assertEndsWith("wanting a string that ends with " + expectedEnding, expectedEnding, actualString);
  }

  public void assertEndsWith(String message, String expectedEnding, @Nullable String possibleActualString) {
    assertNotNull(message, possibleActualString);
    String actualString = Ensure.notNull(possibleActualString);

    // Clamping to the shorter length keeps substring in range when the actual string is shorter;
    // for example, expected "xyz" against "yz" takes all of "yz", which differs, so the check
    // fails instead of throwing.
    int length = Math.min(expectedEnding.length(), actualString.length());
    String ending = actualString.substring(actualString.length() - length, actualString.length());
    if (ending.equals(expectedEnding)) return;

    failWithValues(expectedEnding, actualString, message);
  }

  public <T> void assertEquals(String message, @Nullable T expected, @Nullable T actual) {
    if (areEqual(expected, actual)) return;

    failWithValues(Safe.string(expected), Safe.string(actual), message);
  }

  public <T> void assertEquals(@Nullable T expected, @Nullable T actual) {
    assertEquals("checking the two are equal", expected, actual);
  }

  public void assertFalse(boolean value) {
    if (value) fail("assert false failed");
  }

  public void assertFalse(String message, boolean value) {
    if (value) fail(message);
  }

  public <T> void assertNotNull(String message, @Nullable T value) {
    if (value == null) fail("expected " + message + " not to be null");
  }

  public void assertStartsWith(String expectedBeginning, @Nullable String actualString) {
    assertStartsWith("wanting a string that starts with " + expectedBeginning, expectedBeginning, actualString);
  }

  public void assertStartsWith(String message, String expectedBeginning, @Nullable String possibleActualString) {
    assertNotNull(message, possibleActualString);
    String actualString = Ensure.notNull(possibleActualString);

    // Clamped the same way, so expected "abc" against "ab" compares "ab" with "abc" and fails
    // rather than throwing.
    String beginning = actualString.substring(0, Math.min(expectedBeginning.length(), actualString.length()));
    if (beginning.equals(expectedBeginning)) return;

    failWithValues(expectedBeginning, actualString, message);
  }

  public void assertSuccess(Result result) {
    assertSuccess("Expecting success", result);
  }

  public void assertSuccess(String message, Result result) {
    if (result.wasSuccessful()) return;

    fail(message + "\n- got " + result.errorMessage());
  }

  public void assertTrue(boolean value) {
    if (!value) fail("assert true failed");
  }

  public void assertTrue(String message, boolean value) {
    if (!value) fail(message);
  }

  @Before
  public void baseSetup() {
    _tearDowns.clear();
    // Each test starts on real time even if an earlier test set a fake clock.
    Clock.setRealTime();
    onSetup();
  }

  @After
  public final void baseTearDown() {
    onTearDown();
    Exception lastException = null;
    // Popping closes the most recently registered resources first. A failing close does not stop
    // the rest, and only the last exception seen is rethrown once all are closed.
    while(!_tearDowns.isEmpty()) {
      AutoCloseable item = _tearDowns.pop();
      try {
        item.close();
      } catch (Exception ex) {
        lastException = ex;
      }
    }
    if (lastException != null) throw ProgramError.insteadOf(lastException);
  }

  public void fail(String message, Object...args) {
    // The message goes through String.format only when arguments are given, so a message
    // containing % with no arguments is used as is.
    Assert.fail(args.length == 0 ? message : String.format(message, args));
  }

  public void failWithValues(String expected, String actual, String message, Object...args) {
    String theMessage = args.length == 0 ? message : String.format(message, args);
    // With message "m", expected "a" and actual "b", the failure reads "m", then "expected:\ta",
    // then "     got:\tb", each on its own line.
    String extra = String.format("%s\nexpected:\t%s\n     got:\t%s", theMessage, expected, actual);
    fail(Ensure.notNull(extra));
  }

  protected void onSetup() { }
  protected void onTearDown() { }

  protected TemporaryDirectory tempDir() {
    return addTeardown(TemporaryDirectory.create());
  }
}
