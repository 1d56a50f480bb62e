/*
 * Tests the headless-browser actor two ways. One test runs an actor script through Main against a
 * temporary page and compares the lines the script printed to System.out. The other tests call
 * bind by hand and use the bound client directly, to check alert output on a failing load and
 * where unknown method calls end up.
 */
package net.allevik.actors

import net.allevik.Main
import org.junit.Test

import static org.junit.Assert.assertThrows

class HtmlunitActorTest {
    /**
     * Swaps System.err or System.out for a byte stream and runs the action. The saved stream is
     * put back in finally, even when the action throws, and the captured text is then returned.
     */
    static String captured(boolean err, Closure action) {
        def saved = err ? System.err : System.out
        def bytes = new ByteArrayOutputStream()
        err ? System.setErr(new PrintStream(bytes, true)) : System.setOut(new PrintStream(bytes, true))
        try {
            action()
        } finally {
            err ? System.setErr(saved) : System.setOut(saved)
        }
        bytes.toString()
    }

    static String url(String html) {
        def file = File.createTempFile('page', '.html')
        file.text = html
        file.toURI().toString()
    }

    @Test
    void launcherRunsAnActorScriptAgainstAPage() {
        def page = url('''<html><body><div><a>one</a><a>two</a></div><p id="p">old</p>
            <input type="checkbox" id="c"/></body></html>''')
        def script = File.createTempFile('script', '.groovy')
        // The GString puts the page URL into the script, while client comes from the actor's
        // binding.
        script.text = """
            println client.load('$page')
            println client.get('a').texts().join(',')
            println client['div']['a'][1].text()
            for (a in client['a']) println a.text()
            client.executeJavaScript("document.getElementById('p').innerHTML = 'new'")
            println client['#p'].text()
            client['#c'].check()
            println client['#c'].dump().isChecked()
            client.close()
        """
        def out = captured(false) { Main.main('actor', script.path) }
        // Expected in order: load result 0, the joined link texts, the second link in a div, each
        // link, the paragraph text after the JavaScript change, and the checkbox state.
        assert out.readLines() == ['0', 'one,two', 'two', 'one', 'two', 'new', 'true']
    }

    @Test
    void failedLoadStillPrintsAlerts() {
        def actor = new HtmlunitActor()
        // Run is not called here, so bind must be called to put client in the binding.
        actor.bind()
        def page = url("<html><head><script>alert('before'); missing()</script></head></html>")
        // The script alerts before it calls an undefined function; the load must throw, yet the
        // alert text must still reach System.err.
        def err = captured(true) { assertThrows(Exception) { actor.binding.client.load(page) } }
        assert err.contains('before')
    }

    @Test
    void unknownNamesGoToTheActorClass() {
        def actor = new HtmlunitActor()
        actor.bind()
        def e = assertThrows(MissingMethodException) { actor.binding.client.nothing() }
        assert e.type == HtmlunitActor
    }
}
