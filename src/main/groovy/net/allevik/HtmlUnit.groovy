/*
 * Wraps a headless HtmlUnit browser and a Doj element selection, so scripts can load a page and
 * query it with Groovy property and subscript syntax. load builds the WebClient, fetches the page
 * and keeps its Doj. Property access and subscripts wrap the narrower selection in a fresh
 * instance that has no browser of its own. Every other method passes straight to the held Doj and
 * returns its raw result, so a chain continues on Doj rather than on this wrapper. Alerts raised
 * by page scripts go to standard error once loading ends.
 */
package net.allevik

import be.roam.hue.doj.Doj
import be.roam.hue.doj.DojIsEmptyException
import be.roam.hue.doj.MatchType

import com.gargoylesoftware.htmlunit.BrowserVersion
import com.gargoylesoftware.htmlunit.CollectingAlertHandler
import com.gargoylesoftware.htmlunit.Page
import com.gargoylesoftware.htmlunit.WebClient
import com.gargoylesoftware.htmlunit.html.HtmlElement

import java.util.regex.Pattern

/**
 * Implementing Iterable lets Groovy each and for loops walk the selection through the Doj iterator
 * returned below.
 */
class HtmlUnit implements Iterable<Doj> { 
    /**
     * Current selection. It is null on an instance made by the public constructor until load
     * assigns it, so any method that passes to it fails before then.
     */
    Doj doj
    /**
     * Set only by load. Instances built by getAt never receive it, so close must be called on the
     * instance that loaded the page.
     */
    def webClient

    /**
     * Builds the root instance; call load on it before anything else.
     */
    HtmlUnit() {
    }

    /**
     * Used by getAt to wrap a narrowed selection without a browser.
     */
    private HtmlUnit(Doj doj) { 
        this.doj = doj
    }

    /**
     * Each call builds a new client emulating Firefox 3.6 and replaces the held selection with the
     * whole new page. The return value comes from waitForBackgroundJavaScript after waiting up to
     * 10000 ms: the count of background JavaScript jobs still pending, so zero means the page's
     * scripts have settled.
     */
    def load(String url) { 
        webClient = new WebClient(BrowserVersion.FIREFOX_3_6)
        def collectedAlerts = []
        webClient.alertHandler = new CollectingAlertHandler(collectedAlerts)
        try {
            doj = Doj.on(webClient.getPage(url))
            return webClient.waitForBackgroundJavaScript(10000)
        } finally {
            // Runs in finally, so alerts are still printed when getPage throws.
            collectedAlerts.each { System.err.println(it) }
        }
    }

    // Unknown properties are treated as selectors
    def propertyMissing(String selector) {
        // For example, page.table selects table and returns a new wrapper, so page.table.tr
        // narrows twice. Names that already resolve as properties, such as doj or empty from
        // isEmpty, never reach here.
        getAt(selector)
    }

    def getAt(String selector) { 
        // Subscript form, as in page['div.menu'], for selectors that are not valid Groovy
        // identifiers.
        new HtmlUnit(doj.get(selector)) 
    }

    def getAt(Integer index) { 
        // The page[0] form; it wraps whatever Doj get returns for that index.
        new HtmlUnit(doj.get(index)) 
    }

    def dump() { 
        doj.allElements().each { System.err.println (it.asXml()) }
        // Returns this so dump can sit in the middle of a chain.
        this        
    }

    def close() { 
        webClient.closeAllWindows()
    }

    Doj with(String name, String value) {
        // From here on, methods return the Doj itself rather than a new wrapper, so property-style
        // selectors do not apply to their results.
        return doj.with(name, value)
    }

    Doj with(String value) {
        return doj.with(value)
    }

    Doj unique() {
        return doj.unique()
    }

    Doj getById(String id) {
        return doj.getById(id)
    }

    Doj getByTag(String tagName) {
        return doj.getByTag(tagName)
    }

    Doj getByClass(String cls) {
        return doj.getByClass(cls)
    }

    Doj getByAttribute(String attr, String value) {
        return doj.getByAttribute(attr, value)
    }

    Doj getByAttribute(String attr, MatchType matchType, String value) {
        return doj.getByAttribute(attr, matchType, value)
    }

    Doj getByAttributeMatching(String attr, String regex) {
        return doj.getByAttributeMatching(attr, regex)
    }

    Doj getByAttributeMatching(String attr, Pattern pattern) {
        return doj.getByAttributeMatching(attr, pattern)
    }

    boolean hasClass(String cls) {
        return doj.hasClass(cls)
    }

    /**
     * uncheck, deselect, check, select and click return a Page rather than a selection, so a chain
     * cannot carry on from them.
     */
    Page uncheck() {
        return doj.uncheck()
    }

    Page deselect() {
        return doj.deselect()
    }

    Doj withTag(String tag) {
        return doj.withTag(tag)
    }

    Doj withTextContaining(String content) {
        return doj.withTextContaining(content)
    }

    Doj withTextMatching(String regex) {
        return doj.withTextMatching(regex)
    }

    Doj withTextMatching(Pattern pattern) {
        return doj.withTextMatching(pattern)
    }

    Doj withAttribute(String name, String value) {
        return doj.withAttribute(name, value)
    }

    Doj withAttribute(String name, MatchType matchType, String value) {
        return doj.withAttribute(name, matchType, value)
    }

    Doj withAttributeMatching(String name, Pattern regex) {
        return doj.withAttributeMatching(name, regex)
    }

    Doj withAttributeMatching(String name, String regex) {
        return doj.withAttributeMatching(name, regex)
    }

    Doj withAttributeContaining(String name, String value) {
        return doj.withAttributeContaining(name, value)
    }

    Doj withClass(String className) {
        return doj.withClass(className)
    }

    Doj withValue(String value) {
        return doj.withValue(value)
    }

    Doj withId(String id) {
        return doj.withId(id)
    }

    Doj withType(String type) {
        return doj.withType(type)
    }

    Doj withName(String name) {
        return doj.withName(name)
    }

    boolean isChecked() {
        return doj.isChecked()
    }


    boolean isDisabled() {
        return doj.isDisabled()
    }

    String[] texts() {
        return doj.texts()
    }

    String trimmedText() {
        return doj.trimmedText()
    }

    String[] trimmedTexts() {
        return doj.trimmedTexts()
    }

    String classValue() {
        return doj.classValue()
    }

    String[] classValues() {
        return doj.classValues()
    }

    HtmlElement[] sliceElements(int start, int end) {
        return doj.sliceElements(start, end)
    }

    HtmlElement[] allElements() {
        return doj.allElements()
    }

    /**
     * Throws DojIsEmptyException from Doj when nothing is selected, which makes it usable as an
     * assertion step.
     */
    Doj verifyNotEmpty() throws DojIsEmptyException {
        return doj.verifyNotEmpty()
    }

    String name() {
        return doj.name()
    }

    Doj parent(String selector) {
        return doj.parent(selector)
    }

    Doj parent() {
        return doj.parent()
    }

    Doj get(String selector, int index) {
        return doj.get(selector, index)
    }

    Doj get(String selector) {
        return doj.get(selector)
    }

    Doj get(int index) {
        return doj.get(index)
    }

    String type() {
        return doj.type()
    }

    String value() {
        return doj.value()
    }

    Doj value(String newValue) {
        return doj.value(newValue)
    }

    String[] values() {
        return doj.values()
    }

    boolean isEmpty() {
        return doj.isEmpty()
    }

    /**
     * Backs the Iterable contract declared on the class.
     */
    Iterator<Doj> iterator() {
        return doj.iterator()
    }

    Doj next(String selector) {
        return doj.next(selector)
    }

    Doj next() {
        return doj.next()
    }

    int size() {
        return doj.size()
    }

    Doj remove(int index) {
        return doj.remove(index)
    }

    boolean isReadOnly() {
        return doj.isReadOnly()
    }

    HtmlElement firstElement() {
        return doj.firstElement()
    }

    HtmlElement lastElement() {
        return doj.lastElement()
    }

    Doj previous(String selector) {
        return doj.previous(selector)
    }

    Doj previous() {
        return doj.previous()
    }

    boolean is(String selector) {
        return doj.is(selector)
    }

    Doj slice(int start, int end) {
        return doj.slice(start, end)
    }

    String[] names() {
        return doj.names()
    }

    Page check() {
        return doj.check()
    }

    String id() {
        return doj.id()
    }

    Doj merge(Doj other) {
        return doj.merge(other)
    }

    String text() {
        return doj.text()
    }

    Doj first() {
        return doj.first()
    }

    Doj last() {
        return doj.last()
    }

    Page select() {
        return doj.select()
    }

    boolean isSelected() {
        return doj.isSelected()
    }

    HtmlElement getElement(int index) {
        return doj.getElement(index)
    }

    String[] attributes(String name) {
        return doj.attributes(name)
    }

    Doj attribute(String name, String value) {
        return doj.attribute(name, value)
    }

    String attribute(String name) {
        return doj.attribute(name)
    }

    boolean hasAttribute(String name, String value) {
        return doj.hasAttribute(name, value)
    }

    boolean hasAttribute(String name) {
        return doj.hasAttribute(name)
    }

    boolean hasAttribute(String name, MatchType matchType, String value) {
        return doj.hasAttribute(name, matchType, value)
    }

    String[] types() {
        return doj.types()
    }

    String[] ids() {
        return doj.ids()
    }

    /**
     * IOException raised by Doj's click passes up to the caller unhandled.
     */
    Page click() throws IOException, ClassCastException {
        return doj.click()
    }
}
