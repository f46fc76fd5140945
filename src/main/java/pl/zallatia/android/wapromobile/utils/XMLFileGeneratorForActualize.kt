/*
 * Writes an activation-code order as an XML file built from a company's buyer and dealer details.
 * After those details it adds an empty current-state block, the fixed product being ordered, a
 * licence block and the marketing consent. The registration code is the device's ANDROID_ID. The
 * file is named wapro.update.xml, sits in the application root directory for the running SDK
 * level, and is encoded in windows-1250 to match its XML declaration.
 */
package pl.zallatia.android.wapromobile.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileNotFoundException
import java.io.PrintWriter
import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.Company

class XMLFileGeneratorForActualize {
    companion object {
        /**
         * PrintWriter throws this when the file cannot be created or opened for writing.
         */
        @Throws(FileNotFoundException::class)
        @JvmStatic
        fun createFile(context: Context, company: Company) {
            val nazwaNzb = company.companyName

            val nip = company.nip

            // Street and locum number are joined by one space, so "Polna" and "5" give "Polna 5"
            // in the ULICA element.
            val ulicaNzb = company.street.toString() + " " + company.locumNumber

            val kodNzb = company.postalCode

            val pocztaNzb = company.city

            val nazwiskoNzb = company.surname

            val imieNzb = company.name

            val telefonNzb = company.phone

            // Optional buyer contact fields fall back to an empty string, so their elements are
            // written empty.
            val komorkaNzb = company.mobilePhone ?: ""

            val faxNzb = company.fax ?: ""

            val emailNzb = company.email ?: ""

            val nazwaSeler = company.selerDetails.selerName

            val nipSeler = company.selerDetails.nip

            // Dealer address and contact fields likewise default to empty strings.
            val ulicaSeler = company.selerDetails.street
                    ?: ""

            val kodSeler = company.selerDetails.postalCode ?: ""

            val pocztaSeler = company.selerDetails.city
                    ?: ""

            val nazwiskoSeler = company.selerDetails.surname ?: ""

            val telefonSeler = company.selerDetails.phone ?: ""

            val faxSeler = company.selerDetails.fax ?: ""

            val emailSeler = company.selerDetails.email ?: ""

            // A null consent counts as no and later becomes NIE.
            val zgodaEmail = company.isAgreementEmail ?: false

            val emailMarketing = company.emailForAgreement

            // Any existing file at this path is truncated and rewritten.
            val appDir = File(Configuration.getApplicationRootDirectory(Build.VERSION.SDK_INT), "wapro.update.xml")

            // The charset name has to match the declared encoding so readers decode Polish
            // characters correctly, and use closes the writer even if a write throws.
            PrintWriter(appDir, "windows-1250").use { pw ->
                pw.println("<?xml version=\"1.0\" encoding=\"Windows-1250\" ?>")
                pw.println("<ZAMOWIENIEKODUAKTYWACYJNEGO>")
                pw.println("\t<NABYWCA>")
                pw.print("\t\t<NAZWA>")
                pw.print(nazwaNzb)
                pw.println("</NAZWA>")
                pw.print("\t\t<NIP>")
                pw.print(nip)
                pw.println("</NIP>")
                pw.print("\t\t<ULICA>")
                pw.print(ulicaNzb)
                pw.println("</ULICA>")
                pw.print("\t\t<KOD>")
                pw.print(kodNzb)
                pw.println("</KOD>")
                pw.print("\t\t<POCZTA>")
                pw.print(pocztaNzb)
                pw.println("</POCZTA>")
                pw.print("\t\t<NAZWISKO>")
                pw.print(nazwiskoNzb)
                pw.println("</NAZWISKO>")
                pw.print("\t\t<IMIE>")
                pw.print(imieNzb)
                pw.println("</IMIE>")
                pw.print("\t\t<TELEFON>")
                pw.print(telefonNzb)
                pw.println("</TELEFON>")
                pw.print("\t\t<KOMORKA>")
                pw.print(komorkaNzb)
                pw.println("</KOMORKA>")
                pw.print("\t\t<FAX>")
                pw.print(faxNzb)
                pw.println("</FAX>")
                pw.print("\t\t<EMAIL>")
                pw.print(emailNzb)
                pw.println("</EMAIL>")
                pw.println("\t</NABYWCA>")
                pw.println("\t<DEALER>")
                pw.print("\t\t<NAZWA>")
                pw.print(nazwaSeler)
                pw.println("</NAZWA>")
                pw.print("\t\t<NIP>")
                pw.print(nipSeler)
                pw.println("</NIP>")
                pw.print("\t\t<ULICA>")
                pw.print(ulicaSeler)
                pw.println("</ULICA>")
                pw.print("\t\t<KOD>")
                pw.print(kodSeler)
                pw.println("</KOD>")
                pw.print("\t\t<POCZTA>")
                pw.print(pocztaSeler)
                pw.println("</POCZTA>")
                pw.print("\t\t<NAZWISKO>")
                pw.print(nazwiskoSeler)
                pw.println("</NAZWISKO>")
                pw.print("\t\t<IMIE>")
                // The dealer first name is read inline, with the same empty-string fallback.
                pw.print(company.selerDetails.name ?: "")
                pw.println("</IMIE>")
                pw.print("\t\t<TELEFON>")
                pw.print(telefonSeler)
                pw.println("</TELEFON>")
                pw.print("\t\t<FAX>")
                pw.print(faxSeler)
                pw.println("</FAX>")
                pw.print("\t\t<EMAIL>")
                pw.print(emailSeler)
                pw.println("</EMAIL>")
                pw.println("\t</DEALER>")
                // The current-state elements are always written empty.
                pw.println("\t<STANAKTUALNY>")
                pw.println("\t\t<PRODUKT></PRODUKT>")
                pw.println("\t\t<WARIANT></WARIANT>")
                pw.println("\t\t<WERSJA></WERSJA>")
                pw.println("\t\t<STANOWISKA></STANOWISKA>")
                pw.println("\t\t<ZASOB></ZASOB>")
                pw.println("\t</STANAKTUALNY>")
                // The order block is fixed: one station, zero resource, and the application name
                // as the version.
                pw.println("\t<ZAMAWIAM>")
                pw.println("\t\t<PRODUKT>WAPRO Mobile Android Start</PRODUKT>")
                pw.println("\t\t<WARIANT>ANDROID START</WARIANT>")
                pw.print("\t\t<WERSJA>")
                pw.print(Configuration.getApplicationName())
                pw.println("</WERSJA>")
                pw.println("\t\t<STANOWISKA>1</STANOWISKA>")
                pw.println("\t\t<ZASOB>0</ZASOB>")
                pw.println("\t</ZAMAWIAM>")
                pw.println("\t<LICENCJA>")
                pw.println("\t\t<NUMER></NUMER>")
                pw.print("\t\t<KODREJESTRACYJNY>")
                // Settings.Secure.ANDROID_ID identifies this device, which ties the requested
                // licence to it.
                pw.print(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                pw.println("\t</KODREJESTRACYJNY>")
                pw.println("\t</LICENCJA>")
                pw.println("\t<NUMERYSERYJNE></NUMERYSERYJNE>")
                pw.println("\t<INNE>")
                pw.println("\t\t<SPOSOBAKTYWACJI></SPOSOBAKTYWACJI>")
                pw.println("\t\t<ADRESAKTYWACJI></ADRESAKTYWACJI>")
                // Consent is written as TAK when given and NIE otherwise.
                val zgodaMarketing = if (zgodaEmail)
                    "TAK"
                else
                    "NIE"
                pw.print("\t\t<ZGODAMARKETING>")
                pw.print(zgodaMarketing)
                pw.println("</ZGODAMARKETING>")
                pw.print("\t\t<EMAILMARKETING>")
                // The consent e-mail is printed as stored, without the empty-string fallback used
                // for other e-mails.
                pw.print(emailMarketing)
                pw.println("</EMAILMARKETING>")
                pw.println("\t</INNE>")
                pw.println("</ZAMOWIENIEKODUAKTYWACYJNEGO>")
            }
        }
    }
}
