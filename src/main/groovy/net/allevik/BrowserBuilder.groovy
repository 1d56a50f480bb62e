/*
 * Builds browser output in a format chosen by MIME type, keeping a stack of open tag names so that
 * end() and close() finish the most recently opened tag first.
 */
package net.allevik

import groovy.xml.MarkupBuilder

/**
 * An abstract base class for producing browser code in various languages.
 */
abstract class BrowserBuilder extends MarkupBuilder {

  def nodeStack = []
  def my
  def pw

  BrowserBuilder() {
    super()
  }

  BrowserBuilder(pw) {
    super(pw as PrintWriter)
  }

  /**
   * Records the MIME type on the shared Environment data and gives that same object to the
   * builder; only HTML writes straight to my.out, and any unrecognised type gets a TextBuilder.
   */
  static newInstance(def mimeType) {
    def my = Environment.data()
    my.mimeType = mimeType
    def builder
    switch (my.mimeType) {
      case 'text/html':
        builder = new HtmlBuilder(new PrintWriter(my.out as PrintStream)); break
      case 'application/javascript':
        builder = new JsBuilder(); break
      default:
        builder = new TextBuilder()
    }
    builder.my = my
    return builder
  }

  abstract def _tag(def name)

  abstract def _end(def name)

  abstract BrowserBuilder text(def text)

  abstract BrowserBuilder error(def text)

  abstract BrowserBuilder escape(def text)

  BrowserBuilder tag(def name) {
    nodeStack.push(name)
    _tag(name)
    return this
  }

  /**
   * Pops the name pushed by the matching tag(), so tags close in reverse order; an empty stack
   * makes pop() throw.
   */
  BrowserBuilder end() {
    _end(nodeStack.pop())
    return this
  }

  /**
   * Drains the stack before closing my.out, so every open tag is ended first; my must already be
   * set, as newInstance does.
   */
  void close() {
    // Close any tags still on the stack
    while(nodeStack) {
      end()
    }
    my.out.close()
  }

}
