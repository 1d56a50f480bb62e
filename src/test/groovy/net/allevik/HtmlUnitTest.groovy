/*
 * Checks the page wrapper against a temporary page with three links in two divs: chained and
 * indexed selection, iteration, and the exception raised when a selection is empty.
 */
package net.allevik

import be.roam.hue.doj.DojIsEmptyException
import org.junit.Test

import static org.junit.Assert.assertThrows

class HtmlUnitTest {
    @Test
    void selectsIteratesAndFailsOnEmptySelection() {
        def file = File.createTempFile('page', '.html')
        file.text = '<html><body><div><a>one</a><a>two</a></div><div><a>three</a></div></body></html>'
        def page = new HtmlUnit()
        assert page.load(file.toURI().toString()) == 0
        // Chaining div then a gathers links from both divs in document order, so all three texts
        // come back.
        assert page.div.a.texts() as List == ['one', 'two', 'three']
        assert page['div'][1].text() == 'three'
        assert page.a.collect { it.text() } == ['one', 'two', 'three']
        assertThrows(DojIsEmptyException) { page.table.verifyNotEmpty() }
        page.close()
    }
}
