package pl.zallatia.android.opt.tools

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Object XORCipher zapewnia funkcjonalności szyfrowania i deszyfrowania danych
 * przy użyciu algorytmu XOR. Oferuje metody szyfrowania ciągów znaków, dat oraz
 * deszyfrowania zaszyfrowanych danych.
 *
 * Metoda xorEncrypt wykonuje operację XOR między każdym bajtem danych a odpowiednim
 * bajtem klucza.
 *
 * Metoda encrypt szyfruje dany ciąg znaków przy użyciu podanego klucza i zwraca
 * wynik zakodowany w formacie Base64.
 *
 * Metoda decrypt odszyfrowuje zaszyfrowany ciąg znaków przy użyciu podanego klucza.
 *
 * Metoda encryptDate szyfruje obiekt daty na ciąg znaków w formacie "yyyy-MM-dd HH:mm:ss",
 * a następnie szyfruje go za pomocą metody encrypt.
 *
 * Metoda decryptData odszyfrowuje zaszyfrowaną datę na ciąg znaków i zwraca go.
 *
 * Metoda encryptString szyfruje dowolny ciąg znaków.
 */
object XORCipher {
    /**
     * Funkcja `xorEncrypt` pozwala na zaszyfrowanie lub zdeszyfrowanie danych za pomocą operacji XOR z podanym kluczem.
     *
     * @param data tablica bajtów reprezentująca dane do przetworzenia
     * @param key tablica bajtów reprezentująca klucz do operacji XOR
     * @return Wynikowa tablica bajtów po operacji XOR
     */
    @JvmStatic
    fun xorEncrypt(data: ByteArray, key: ByteArray): ByteArray {
        val encrypted = ByteArray(data.size)
        for (i in data.indices) {
            encrypted[i] = (data[i].toInt() xor key[i % key.size].toInt()).toByte()
        }
        return encrypted
    }


    /**
     * Funkcja `encrypt` szyfruje podany ciąg znaków za pomocą algorytmu XOR i klucza szyfrowania, a następnie
     * przetwarza wynik na format Base64.
     *
     * @param text ciąg znaków, który ma zostać zaszyfrowany
     * @param key klucz szyfrowania używany w algorytmie XOR
     * @return Base64 zakodowany zaszyfrowany ciąg znaków
     */
    @JvmStatic
    fun encrypt(text: String, key: String): String {
        val data = text.toByteArray(Charsets.UTF_16LE)
        val keyBytes = key.toByteArray(Charsets.UTF_16LE)
        val encrypted = xorEncrypt(data, keyBytes)
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    /**
     * Funkcja `decrypt` odszyfrowuje dane zaszyfrowane za pomocą algorytmu XOR na podstawie klucza,
     * zwracając odszyfrowane dane jako ciąg znaków.
     *
     * @param encodedText Ciąg znaków zakodowany w formacie Base64, który ma zostać odszyfrowany
     * @param key Klucz używany do odszyfrowania danych, przetwarzany jako ciąg znaków
     * @return Odszyfrowany ciąg znaków
     */
    @JvmStatic
    fun decrypt(encodedText: String?, key: String): String {
        if(encodedText == null)
            return ""

        val keyBytes = key.toByteArray(Charsets.UTF_16LE)
        val encrypted = Base64.decode(encodedText,Base64.NO_WRAP)

        val decrypted = xorEncrypt(encrypted, keyBytes)
        return String(decrypted,  Charsets.UTF_16LE)
    }

    /**
     * Funkcja `encryptDate` szyfruje obiekt „Data” przy użyciu poprzednio zdefiniowanego algorytmu szyfrowania,
     * korzystając z określonego klucza.
     *
     * @param date Data, którą chcemy zaszyfrować.
     * @param key Klucz używany do szyfrowania.
     * @return Zaszyfrowana data w postaci ciągu znaków.
     */
    @JvmStatic
    fun encryptDate(date: Date, key: String): String {
        // Konwertuj obiekt daty na String
        val dateString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date)
        // Zaszyfruj datę jako ciąg znaków
        return encrypt(dateString, key)
    }
    /**
     * Odszyfrowuje zaszyfrowaną datę przy użyciu podanego klucza.
     *
     * @param encodedDate Zaszyfrowana data jako String.
     * @param key Klucz używany do deszyfrowania.
     * @return Odszyfrowana data w formie stringa.
     */
    @JvmStatic
    fun decryptData(encodedDate: String?, key: String): String  {
        return decrypt(encodedDate, key)
    }

    /**
     * Szyfruje podany string przy użyciu określonego klucza.
     *
     * @param data Tekst, który ma zostać zaszyfrowany.
     * @param key Klucz używany do szyfrowania.
     * @return Zaszyfrowany tekst jako String.
     */
    @JvmStatic
    fun encryptString(data: String, key: String): String {
        // Zaszyfruj ciąg znaków
        return encrypt(data, key)
    }
}
