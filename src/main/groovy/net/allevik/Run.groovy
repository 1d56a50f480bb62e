/*
 * Parses a stored HTML page with a NekoHTML-backed slurper and hands its section elements, those
 * whose contextmenu is 'section', to process in breadth-first order. Build instances through
 * file() so that html and namespace are set before selection or all is called.
 */
package net.allevik

import org.cyberneko.html.parsers.SAXParser
import groovy.xml.StreamingMarkupBuilder

class Run {
    static slurper = new XmlSlurper(new SAXParser())

    static file(File file, printer) {
        def pageRunner = new Run(printer: printer)
        pageRunner.html = slurper.parseText(new String(Store.root(file.path).read()))
        // The namespace comes from the root element.
        pageRunner.namespace = pageRunner.html[0].namespaceURI()
        pageRunner
    }

    def out = new StreamingMarkupBuilder()
    def html, printer, namespace

    def selection(section, continuation) {
        if (section) {
            if (continuation) {
                // process the named section and every section after it
                def found = false
                // No section runs until one's id matches; if none matches, nothing is processed.
                html.breadthFirst().findAll { it.@contextmenu == 'section' }.each {
                    if (it.@id == section) {
                        found = true
                    }
                    if (found) {
                        process(it)
                    }
                }
            } else {
                // This matches any element by id, not only sections; when no element matches, find
                // gives null and process returns early.
                process(html.breadthFirst().find { it.@id == section })
            }
        } else {
            all()
        }
    }

    def all() {
        html.breadthFirst().findAll { it.@contextmenu == 'section' }.each {
            process(it)
        }
    }

    private process(html) {
        if (!html) return
        printer.println(out.bind {
            mkp.declareNamespace('': namespace)
            mkp.yield html
        })
    }
}
