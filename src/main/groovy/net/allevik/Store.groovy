/*
 * A store rooted at one file path: root names the file, read gives back its bytes.
 */
package net.allevik

class Store {
    File file

    static root(path) {
        new Store(file: new File(path as String))
    }

    byte[] read() {
        file.bytes
    }
}
