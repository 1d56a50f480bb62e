/*
 * Runs Run over a stored page holding three section divs and one plain div, and compares the
 * printed lines to check which sections an id and the continue flag pick.
 */
package net.allevik

import org.junit.Test

class RunTest {
    static page = File.createTempFile('page', '.html')
    static {
        // Written once in the static initializer, so every test reads the same page.
        page.text = '''<html><body>
            <div id="a" contextmenu="section">A</div>
            <div id="x">not a section</div>
            <div id="b" contextmenu="section"><p>B</p></div>
            <div id="c" contextmenu="section">C</div>
            </body></html>'''
    }

    static List printed(section, continuation) {
        def writer = new StringWriter()
        Run.file(page, new PrintWriter(writer, true)).selection(section, continuation)
        writer.toString().readLines()
    }

    @Test
    void printsEverySectionInOrder() {
        // The plain div x has no contextmenu attribute and is skipped; each section prints with
        // upper-case tag names and single-quoted attributes.
        assert printed(null, false) == ["<DIV contextmenu='section' id='a'>A</DIV>",
                                        "<DIV contextmenu='section' id='b'><P>B</P></DIV>",
                                        "<DIV contextmenu='section' id='c'>C</DIV>"]
    }

    @Test
    void printsOneSectionOrFromOneOn() {
        assert printed('b', false) == ["<DIV contextmenu='section' id='b'><P>B</P></DIV>"]
        // With continuation set, printing starts at b and runs on to the last section.
        assert printed('b', true) == ["<DIV contextmenu='section' id='b'><P>B</P></DIV>",
                                      "<DIV contextmenu='section' id='c'>C</DIV>"]
    }

    @Test
    void unknownIdPrintsNothing() {
        // An unknown id prints nothing, whether or not continuation is set.
        assert printed('zzz', false) == []
        assert printed('zzz', true) == []
    }
}
