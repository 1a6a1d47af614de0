/*
 * Reemplazo de SigUsb, la libreria nativa del driver USB de la tableta, que aqui no hay.
 * main() solo la carga y nadie la llama, por eso no tiene funciones: solo tiene que
 * cargarse. El build la compila en target/libSigUsb.so.
 */
