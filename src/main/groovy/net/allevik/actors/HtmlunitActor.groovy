/*
 * Exposes a headless HtmlUnit browser to actor scripts as a bound variable named client. A script
 * calls load to fetch a page, then walks its DOM with Doj-style selectors, either directly or
 * through subscripts that wrap each narrower selection in a new HtmlUnit. Most methods just
 * forward to the wrapped Doj. Names the wrapper does not define are routed to static members of
 * HtmlunitActor, so scripts can also reach actor-level fields and methods through client.
 */
package net.allevik.actors

import be.roam.hue.doj.Doj
import be.roam.hue.doj.DojIsEmptyException
import be.roam.hue.doj.MatchType

import com.gargoylesoftware.htmlunit.BrowserVersion
import com.gargoylesoftware.htmlunit.CollectingAlertHandler
import com.gargoylesoftware.htmlunit.Page
import com.gargoylesoftware.htmlunit.WebClient
import com.gargoylesoftware.htmlunit.html.HtmlElement
import com.gargoylesoftware.htmlunit.html.HtmlPage

import java.util.regex.Pattern

class HtmlunitActor extends GroovyActor {

  /**
   * Registers a fresh, unloaded HtmlUnit under the key client, so nothing is fetched until the
   * script calls load.
   */
  def bind() {
    bind(client: new HtmlUnit())
  }

  /**
   * Iterable so that scripts can loop over a selection with each or for-in, using the iterator of
   * the wrapped Doj.
   */
  class HtmlUnit implements Iterable<Doj> {
    /**
     * The current selection; it stays null until load runs or a wrapper is built around a narrowed
     * selection.
     */
    Doj doj

    HtmlUnit() {
    }

    /**
     * Used only by the subscript operators to wrap a sub-selection; such a wrapper holds only the
     * Doj, with no page or client.
     */
    private HtmlUnit(Doj doj) {
      this.doj = doj
    }

    /**
     * Set only by load, together with webClient; executeJavaScript and close rely on both.
     */
    HtmlPage page
    def webClient

    def load(String url) {
      // Each call starts a new browser session that emulates Firefox 3.6, replacing any earlier
      // client and page on this instance.
      webClient = new WebClient(BrowserVersion.FIREFOX_3_6)
      def collectedAlerts = []
      // JavaScript alert texts are collected into this list instead of opening dialogs, and are
      // printed in the finally block.
      webClient.alertHandler = new CollectingAlertHandler(collectedAlerts)
      try {
        page = webClient.getPage(url)
        // The whole loaded page becomes the root selection for later queries.
        doj = Doj.on(page)
        // Waits up to 10000 ms for background scripts and returns the number of background jobs
        // still pending, so 0 means the page settled.
        return webClient.waitForBackgroundJavaScript(10000)
      } finally {
        // alerts raised while loading are reported even if loading failed
        collectedAlerts.each { System.err.println it }
      }
    }

    def executeJavaScript(Object script) {
      page.executeJavaScript(script)
      // Waits up to 2000 ms and, like load, returns how many background jobs are still running.
      return webClient.waitForBackgroundJavaScript(2000)
    }

    // unknown properties are read from the outer actor class
    def propertyMissing(String selector) {
      // Uses direct field access, so a static field of HtmlunitActor is read without going through
      // a getter.
      HtmlunitActor.@"$selector"
    }

    /**
     * Supports client['form'] style narrowing, and the result can be subscripted again, as in
     * client['div']['a'].
     */
    def getAt(String selector) {
      new HtmlUnit(doj.get(selector))
    }

    /**
     * With an index, client['a'][0] wraps just the first matched element; the Integer overload
     * keeps it apart from the String selector overload.
     */
    def getAt(Integer index) {
      new HtmlUnit(doj.get(index))
    }

    /**
     * Prints each selected element as XML to stderr and returns this, so it can sit in the middle
     * of a chain.
     */
    def dump() {
      doj.allElements().each { System.err.println it.asXml() }
      return this
    }

    /**
     * Closes every window the client opened, ending the session created by load.
     */
    def close() {
      webClient.closeAllWindows()
    }

    /**
     * The delegating methods from here on return the plain Doj result, so chaining continues on
     * Doj itself rather than on this wrapper.
     */
    Doj with(String selector, String value) {
      doj.with(selector, value)
    }

    Doj with(String selector) {
      doj.with(selector)
    }

    Doj unique() {
      doj.unique()
    }

    Doj getById(String id) {
      doj.getById(id)
    }

    Doj getByTag(String tag) {
      doj.getByTag(tag)
    }

    Doj getByClass(String className) {
      doj.getByClass(className)
    }

    Doj getByAttribute(String name, String value) {
      doj.getByAttribute(name, value)
    }

    Doj getByAttribute(String name, MatchType matchType, String value) {
      doj.getByAttribute(name, matchType, value)
    }

    Doj getByAttributeMatching(String name, String value) {
      doj.getByAttributeMatching(name, value)
    }

    Doj getByAttributeMatching(String name, Pattern pattern) {
      doj.getByAttributeMatching(name, pattern)
    }

    boolean hasClass(String className) {
      doj.hasClass(className)
    }

    /**
     * Form actions such as uncheck, deselect, check, select and click return the Page that the
     * browser holds after the action.
     */
    Page uncheck() {
      doj.uncheck()
    }

    Page deselect() {
      doj.deselect()
    }

    Doj withTag(String tag) {
      doj.withTag(tag)
    }

    Doj withTextContaining(String text) {
      doj.withTextContaining(text)
    }

    Doj withTextMatching(String text) {
      doj.withTextMatching(text)
    }

    Doj withTextMatching(Pattern pattern) {
      doj.withTextMatching(pattern)
    }

    Doj withAttribute(String name, String value) {
      doj.withAttribute(name, value)
    }

    Doj withAttribute(String name, MatchType matchType, String value) {
      doj.withAttribute(name, matchType, value)
    }

    Doj withAttributeMatching(String name, Pattern pattern) {
      doj.withAttributeMatching(name, pattern)
    }

    Doj withAttributeMatching(String name, String value) {
      doj.withAttributeMatching(name, value)
    }

    Doj withAttributeContaining(String name, String value) {
      doj.withAttributeContaining(name, value)
    }

    Doj withClass(String className) {
      doj.withClass(className)
    }

    Doj withValue(String value) {
      doj.withValue(value)
    }

    Doj withId(String id) {
      doj.withId(id)
    }

    Doj withType(String type) {
      doj.withType(type)
    }

    Doj withName(String name) {
      doj.withName(name)
    }

    boolean isChecked() {
      doj.isChecked()
    }

    boolean isDisabled() {
      doj.isDisabled()
    }

    String[] texts() {
      doj.texts()
    }

    String trimmedText() {
      doj.trimmedText()
    }

    String[] trimmedTexts() {
      doj.trimmedTexts()
    }

    String classValue() {
      doj.classValue()
    }

    String[] classValues() {
      doj.classValues()
    }

    HtmlElement[] sliceElements(int start, int end) {
      doj.sliceElements(start, end)
    }

    HtmlElement[] allElements() {
      doj.allElements()
    }

    /**
     * Throws DojIsEmptyException when the selection is empty; otherwise it returns the selection,
     * which lets a script fail early on a missing element.
     */
    Doj verifyNotEmpty() throws DojIsEmptyException {
      doj.verifyNotEmpty()
    }

    String name() {
      doj.name()
    }

    Doj parent(String selector) {
      doj.parent(selector)
    }

    Doj parent() {
      doj.parent()
    }

    Doj get(String selector, int index) {
      doj.get(selector, index)
    }

    Doj get(String selector) {
      doj.get(selector)
    }

    Doj get(int index) {
      doj.get(index)
    }

    String type() {
      doj.type()
    }

    String value() {
      doj.value()
    }

    Doj value(String value) {
      doj.value(value)
    }

    String[] values() {
      doj.values()
    }

    boolean isEmpty() {
      doj.isEmpty()
    }

    /**
     * Backs Iterable, so iterating a wrapper walks the wrapped Doj.
     */
    Iterator iterator() {
      doj.iterator()
    }

    Doj next(String selector) {
      doj.next(selector)
    }

    Doj next() {
      doj.next()
    }

    int size() {
      doj.size()
    }

    Doj remove(int index) {
      doj.remove(index)
    }

    boolean isReadOnly() {
      doj.isReadOnly()
    }

    HtmlElement firstElement() {
      doj.firstElement()
    }

    HtmlElement lastElement() {
      doj.lastElement()
    }

    Doj previous(String selector) {
      doj.previous(selector)
    }

    Doj previous() {
      doj.previous()
    }

    boolean is(String selector) {
      doj.is(selector)
    }

    /**
     * Passes start and end to Doj's slice without checking them.
     */
    Doj slice(int start, int end) {
      doj.slice(start, end)
    }

    String[] names() {
      doj.names()
    }

    Page check() {
      doj.check()
    }

    String id() {
      doj.id()
    }

    Doj merge(Doj other) {
      doj.merge(other)
    }

    String text() {
      doj.text()
    }

    Doj first() {
      doj.first()
    }

    Doj last() {
      doj.last()
    }

    Page select() {
      doj.select()
    }

    boolean isSelected() {
      doj.isSelected()
    }

    HtmlElement getElement(int index) {
      doj.getElement(index)
    }

    String[] attributes(String name) {
      doj.attributes(name)
    }

    Doj attribute(String name, String value) {
      doj.attribute(name, value)
    }

    String attribute(String name) {
      doj.attribute(name)
    }

    boolean hasAttribute(String name, String value) {
      doj.hasAttribute(name, value)
    }

    boolean hasAttribute(String name) {
      doj.hasAttribute(name)
    }

    boolean hasAttribute(String name, MatchType matchType, String value) {
      doj.hasAttribute(name, matchType, value)
    }

    String[] types() {
      doj.types()
    }

    String[] ids() {
      doj.ids()
    }

    /**
     * Clicking can load a new page in the browser, but page and doj on this wrapper are not
     * updated, so later queries still see the old selection.
     */
    Page click() throws IOException, ClassCastException {
      doj.click()
    }

    // unknown methods are passed on to the outer actor class
    def methodMissing(String name, args) {
      // The arguments are spread into a static call on HtmlunitActor, so a method missing there
      // fails in the usual Groovy way.
      HtmlunitActor."$name"(*args)
    }

    // unknown properties are written to the outer actor class
    void propertyMissing(String name, val) {
      // Also uses direct field access, so it sets a static field of HtmlunitActor without going
      // through a setter.
      HtmlunitActor.@"$name" = val
    }
  }
}
