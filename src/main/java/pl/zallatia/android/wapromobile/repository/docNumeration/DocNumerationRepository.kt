package pl.zallatia.android.wapromobile.repository.docNumeration

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector

import android.widget.Toast

import java.util.Date

import kotlin.math.max

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.dictionary.Till
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.docNumeration.DocNumeration
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.user.User
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.UserRepository
import pl.zallatia.android.wapromobile.repository.docNumerationDef.DocNumerationDefRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository

class DocNumerationRepository : BaseDbEntityRepository<EntityElement> {
    private var _connector : IDbConnector? = null

    constructor(identity : RepositoryIdentity?) : super(identity)
    {
        _connector = DataBaseManager
                .getInstance(Application.getInstance().application.applicationContext)
                .getDbManager(Configuration.getDatabaseName())
                .dbConnector
    }

    /**
     * Tworzy obiekt numeracji dokumentów na podstawie danych z readera.
     *
     * @param reader Reader danych
     * @return Obiekt numeracji dokumentów
     */
    private fun createEntity(reader : IDataReader) : DocNumeration
    {
        val colUserId = reader.getOrdinal("UserId")
        val colDocCategory = reader.getOrdinal("DocumentCategory")
        val colDocType = reader.getOrdinal("DocumentType")
        val colResourceId = reader.getOrdinal("ResourceId")
        val colPeriod = reader.getOrdinal("Period")
        val colNextValue = reader.getOrdinal("NextValue")
        val userId = reader.getInt32(colUserId)
        val docCategory = reader.getInt32(colDocCategory)
        val docType = reader.getInt32(colDocType)
        val resourceId = reader.getInt32(colResourceId)
        val period = reader.getString(colPeriod)
        val nextValue = reader.getInt32(colNextValue)
        return DocNumeration(userId, docCategory, docType, resourceId, period, nextValue)
    }

    /**
     * Pobranie następnego numeru z tabeli dbo_DocNumeration; jeżeli wpisu brak, zostaje on utworzony.
     *
     * @param aDocCategory Kategoria dokumentu
     * @param aType        Typ dokumentu
     * @param aResourceId  Id zasobu
     * @param aPeriod      Okres
     * @return Numer dokumentu; błąd pobrania lub stworzenia wpisu jest przekazywany wyżej jako wyjątek
     */
    private fun getNextId(aDocCategory : DocumentCategory, aType : Int, aResourceId : Int, aPeriod : String?) : Int
    {
        var nextId : Int
        nextId = 0

        // Sprawdzenie czy jest już wpis z numeracją
        val parameters = ArrayList<DbParameterSingleValue>()
        parameters.add(createParameter("@UserId", DbType.Integer, ApplicationContext.getInstance().applicationInfo.userId))
        parameters.add(createParameter("@DocumentCategory", DbType.Integer, aDocCategory.value))
        parameters.add(createParameter("@DocumentType", DbType.Integer, aType))
        parameters.add(createParameter("@ResourceId", DbType.Integer, aResourceId))
        parameters.add(createParameter("@Period", DbType.Text, aPeriod))
        val dbExecuteQuery = DbExecuteSingleQuery()
        dbExecuteQuery.setQueryTemplate(SelectQuery)
        dbExecuteQuery.addParameterListWithValue(parameters)
        try
        {
            val value = _connector?.executeScalar(dbExecuteQuery) as Int?
            if (value != null)
                return value
        }
        catch (e : Exception)
        {
            throw e
        }
        var inserted = 0
        try
        {
            try
            {   //brak bylo trzeba dostawić

                _connector?.beginTransaction("DocNumerationRepository/getNextId")
                dbExecuteQuery.setQueryTemplate(InsertQuery)
                dbExecuteQuery.addParameterListWithValue(parameters)
                _connector?.executeNonQuery(dbExecuteQuery)
                inserted = 1
                _connector?.commitTransaction()
                return 1
            }
            catch (e : Exception)
            {
                _connector?.rollbackTransaction()
                throw e
            }
            nextId = inserted
        }
        catch (e : Exception)
        {
            throw e
        }
        return nextId
    }

    /**
     * Uaktualnienie wpisu w bazie danych.
     *
     * @param aDocCategory Kategoria dokumentu.
     * @param aType        Typ dokumentu.
     * @param aResourceId  Resource ID.
     * @param aPeriod      Okres.
     * @param aNextId      Następny numer.
     */
    private fun setNextId(aDocCategory : DocumentCategory, aType : Int, aResourceId : Int, aPeriod : String?, aNextId : Int)
    {
        val aNumerationDefRepository = DocNumerationDefRepository(null)
        val aNumerationDef = aNumerationDefRepository.getNumerationDef(aDocCategory, aType, aResourceId)
        val hasResource = aDocCategory !== DocumentCategory.TradeDocument && aNumerationDef.dependency !== ResourceDependency.Independent
        val parameters = ArrayList<DbParameterSingleValue?>()
        parameters.add(createParameter("@UserId", DbType.Integer, ApplicationContext.getInstance().applicationInfo.userId))
        parameters.add(createParameter("@DocumentCategory", DbType.Integer, aDocCategory.value))
        parameters.add(createParameter("@DocumentType", DbType.Integer, aType))
        parameters.add(createParameter("@ResourceId", DbType.Integer, if (hasResource) aResourceId else 0))
        parameters.add(createParameter("@Period", DbType.Text, aPeriod))
        parameters.add(createParameter("@NextValue", DbType.Integer, aNextId))
        val dbExecuteQuery = DbExecuteSingleQuery()
        dbExecuteQuery.setQueryTemplate(UpdateQuery)
        dbExecuteQuery.addParameterListWithValue(parameters)
        _connector?.executeNonQuery(dbExecuteQuery)
    }

    /**
     * Pobieranie parametrów numeracji.
     *
     * @param aDocCategory Kategoria dokumentu.
     * @param aType        Typ dokumentu.
     * @param aResourceId  Resource ID.
     * @param aDate        Data.
     * @return Kontekst numeracji
     */
    private fun getNumerationContext(aDocCategory : DocumentCategory, aType : Int, aResourceId : Int?, aDate : Date) : NumerationContext
    {
        //wczytanie deffinicji numeracji
        val aNumerationDefRepository = DocNumerationDefRepository(null)
        val aNumerationDef = aNumerationDefRepository.getNumerationDef(aDocCategory, aType, aResourceId)

        //czy numeracja niezależna
        val hasResource = aDocCategory !== DocumentCategory.TradeDocument && aNumerationDef.dependency !== ResourceDependency.Independent
        val result = NumerationContext()
        result.resourceId = aResourceId ?: 0
        result.period = getPeriod(aNumerationDef.period, aDate)
        result.nextNumer = getNextId(aDocCategory, aType, if (hasResource && aResourceId != null) aResourceId else 0, result.period)
        result.templateMask = aNumerationDef.templateMask ?: ""
        return result
    }

    /**
     * Pobranie okresu numeracji w formacie tekstowym.
     *
     * @param aPeriod Okres numeracji
     * @param date    Data
     * @return Okres w formacie stringa
     */
    private fun getPeriod(aPeriod : NumPeriod?, date : Date) : String
    {
        var year = ""
        var month = ""
        if (aPeriod === NumPeriod.Year)
        {
            year = String.format("%4d", date.year + 1900)
        }
        if (aPeriod === NumPeriod.Month)
        {
            month = String.format("%02d/%4d", date.month + 1, date.year + 1900)
        }
        return year + month
    }

    /**
     * Wyznaczenie numeru dokumentu na podstawie maski numeracji, bez podbijania licznika.
     * Numer jest unikalny względem istniejących dokumentów (do 300 prób) oraz numerów dokumentów źródłowych.
     *
     * @param aCustomer             Kontrahent
     * @param aDocCategory          Kategoria dokumentu
     * @param aType                 Typ dokumentu
     * @param aResourceId           Id zasobu
     * @param aDate                 Data dokumentu
     * @param aOfferDocumentNum     Numer oferty
     * @param sourceDocumentNumbers Jeżeli nie null lista numerów dokumentów źródłowych, które maja być
     *                              uwzględnione przy sprawdzaniu unikatowości numerów dokumentów.
     * @return Numer dokumentu
     */
    fun getNumber(aCustomer : Customer?, aDocCategory : DocumentCategory, aType : Int, aResourceId : Int?, aDate : Date?, aOfferDocumentNum : Int?, sourceDocumentNumbers : Map<String, Int>?) : DocumentNumber
    {
        val date = if (aDate == null) Date() else aDate
        val currentContext = getNumerationContext(aDocCategory, aType, aResourceId, date)
        val typParsowania = TParseParam(aCustomer, currentContext.nextNumer, date, aDocCategory, currentContext.resourceId, aOfferDocumentNum)
        var documentNumber = DocumentNumber(parse(currentContext.templateMask, typParsowania), currentContext.nextNumer)

        //autonumeracja musi być unikalna w skali systemu.
        val documentRepository = DocumentRepository(null)
        var iteration = 1
        while (documentRepository.countDocumentByNumber(documentNumber.number) > 0 && iteration < 300 ||
                sourceDocumentNumbers != null && !sourceDocumentNumbers.isEmpty() && sourceDocumentNumbers.containsKey(documentNumber.number))
        {
            //numer zajęty - próba z kolejnym numerem
            val parametr = TParseParam(aCustomer, currentContext.nextNumer + iteration, date, aDocCategory, currentContext.resourceId, aOfferDocumentNum)
            documentNumber = DocumentNumber(parse(currentContext.templateMask, parametr), currentContext.nextNumer + iteration)
            iteration++
            if (iteration == 300)
            {
                Toast.makeText(Application.getInstance().application, "Problem przy nadawaniu nr. dokumentu, proszę o weryfikację maski nazwy dla tego typu dokumentów", Toast.LENGTH_SHORT).show()
            }
        }
        return documentNumber
    }

    /**
     * Podbicie wartości następnego dostępnego ID.
     *
     * @param aDocType      Typ dokumentu
     * @param aType         Typ dokumentu
     * @param aResourceId   Id zasobu
     * @param aDate         Data dokumentu
     * @param assignedNumberValue Numer przydzielony dokumentowi
     */
    fun commit(aDocType : DocumentType?, aType : Int, aResourceId : Int?, aDate : Date?, assignedNumberValue:Int)
    {
        val date = if (aDate == null) Date() else aDate
        var docCategory : DocumentCategory? = null
        var resourceId = aResourceId
        when (aDocType)
        {
            DocumentType.Kp, DocumentType.Kw ->
            {
                docCategory = DocumentCategory.FinancialDocument
            }
            DocumentType.Wz, DocumentType.RW, DocumentType.PW, DocumentType.PZ, DocumentType.Mw, DocumentType.Su, DocumentType.RO, DocumentType.REM ->
            {
                docCategory = DocumentCategory.WarehouseDocument
            }
            DocumentType.Faktura, DocumentType.Paragon ->
            {
                resourceId = 0
                docCategory = DocumentCategory.TradeDocument
            }
            DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost, DocumentType.Offer ->
            {
                docCategory = DocumentCategory.Order
            }
            else ->
            {
                docCategory = null
            }
        }
        if (docCategory != null)
        {
            val typeOfPeriod = ParameterManager.getInteger(ParameterType.DayReport_ON_OFF, 3)
            val continueDay = typeOfPeriod == 3 || typeOfPeriod == 4

            //dla MobileTradera w trybie dnia (3 lub 4) używana jest bieżąca data aplikacji
            val usedDate = if (ApplicationVariant.MobileTrader != Variant.getVariant() || !continueDay) date else Application.getInstance().application.getCurrentDateTime()
            val lastUsedContext = getNumerationContext(docCategory, aType, resourceId, usedDate)
            val nextNumber=  max(lastUsedContext.nextNumer, assignedNumberValue ) + 1
            setNextId(docCategory, aType, lastUsedContext.resourceId, lastUsedContext.period, nextNumber)
        }
    }

    /**
     * Wycofanie numeracji po usunięciu dokumentu.
     * Licznik jest cofany o jeden tylko wtedy, gdy usuwany dokument ma ostatni nadany numer.
     *
     * @param aType         Typ dokumentu
     * @param aResourceId   Id zasobu
     * @param aDate         Data dokumentu
     * @param aNumber       Numer anulowanego dokumentu
     * @param numberValue   Wartość numeru dokumentu
     */
    fun rollback(aType : Int, aResourceId : Int?, aDate : Date?, aNumber : Int?, numberValue : Int?)
    {
        val date = if (aDate == null) Date() else aDate

        var docCategory : DocumentCategory? = null
        var resourceId = aResourceId
        when (DocumentType.getType(aType))
        {
            DocumentType.Kp, DocumentType.Kw ->
                docCategory = DocumentCategory.FinancialDocument
            DocumentType.Wz, DocumentType.RW, DocumentType.PW, DocumentType.PZ, DocumentType.Mw, DocumentType.Su, DocumentType.RO, DocumentType.REM ->
                docCategory = DocumentCategory.WarehouseDocument
            DocumentType.Faktura, DocumentType.Paragon ->
            {
                resourceId = 0
                docCategory = DocumentCategory.TradeDocument
            }
            DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost, DocumentType.Offer ->
                docCategory = DocumentCategory.Order
            else ->
                docCategory = null
        }

        if (docCategory != null)
        {
            if (aNumber != null && numberValue != null) //dla dokumentóW mających ustalony numer
            {
                val parameter = ParameterManager.getInteger(ParameterType.DayReport_ON_OFF, 3)
                val continueDay = parameter == 3 || parameter == 4
                //dla MobileTradera w trybie dnia (3 lub 4) używana jest bieżąca data aplikacji
                val usedDate = if (ApplicationVariant.MobileTrader != Variant.getVariant() || !continueDay) date else Application.getInstance().application.getCurrentDateTime()
                val lastNumerationUsed = getNumerationContext(docCategory, aType, resourceId, usedDate)
                if (lastNumerationUsed.nextNumer >= 2 && 1 == lastNumerationUsed.nextNumer - aNumber)       //wycofywany numer jest ostatnim nadanym
                {
                    if (DocumentType.getType(aType) != DocumentType.Offer || !offerHaveContinueCopy(numberValue))
                    { //nie cofamy numeru oferty, gdy istnieje jej kontynuacja
                        setNextId(docCategory, aType, lastNumerationUsed.resourceId, lastNumerationUsed.period, lastNumerationUsed.nextNumer - 1)
                    }
                }
            }
        }
    }

    /*
    * Czy jakakolwiek kopia ofertowa
    * */
    private fun offerHaveContinueCopy(numberValue : Int?) : Boolean
    {
        val documentRepo = DocumentRepository(null)
        return documentRepo.offerHaveContinueCopy(numberValue)
    }

    /*
    * Sprawdza, czy podany numer jest ostatnim nadanym numerem w danej numeracji.
    * */
    fun isLastNumber(aDocCategory : DocumentCategory, aType : Int, aResourceId : Int, aDate : Date?, aNumber : Int) : Boolean
    {
        val date = if (aDate == null) Date() else aDate
        var usedDate = date

        if (Variant.getVariant() == ApplicationVariant.MobileTrader)
        {
            val typeOfPeriod = ParameterManager.getInteger(ParameterType.DayReport_ON_OFF, 3)
            val continueDay = typeOfPeriod == 3 || typeOfPeriod == 4
            usedDate = if (continueDay) Application.getInstance().application.getCurrentDateTime() else date
        }

        val lastNumerationUsed = getNumerationContext(aDocCategory, aType, aResourceId, usedDate)

        return 1 == lastNumerationUsed.nextNumer - aNumber
    }

    /**
     * Metoda pobierająca symbol zasobu z którego pochodzi dokument aResourceId
     * @param aDocCategory Kategoria dokumentu
     * @param aResourceId Id zasobu
     * @return Symbol zasobu dokumentu
     */
    private fun getResourceSymbol(aDocCategory : DocumentCategory, aResourceId : Int) : String
    {
        var resourceSymbol = ""
        when (aDocCategory)
        {
            DocumentCategory.TradeDocument ->
            {
                val user = User.findFirst()
                var resourceId = aResourceId
                if (user != null)
                {
                    val warehouseId = user.reportWarehouseId
                    if (warehouseId != null)
                        resourceId = warehouseId
                }

                val warehouse = Warehouse.find(resourceId)
                resourceSymbol = if (warehouse != null) warehouse.symbol ?: "" else ""
            }
            DocumentCategory.WarehouseDocument, DocumentCategory.Order ->
            {
                val warehouse = Warehouse.find(aResourceId)
                resourceSymbol = if (warehouse != null) warehouse.symbol ?: "" else ""
            }
            DocumentCategory.FinancialDocument ->
            {
                val till = Till.find(aResourceId)
                resourceSymbol = if (till != null) till.symbol ?: "" else ""
            }
            else ->
            {
            }
        }
        return resourceSymbol
    }

    /**
     * Parsowanie maski nazwy dokumentu.
     *
     * @param mask Maska do sparsowania
     * @param pp   Parametry parsowania
     * @return Sparsowana maska.
     */
    private fun parse(mask : String, pp : TParseParam) : String
    {
        var resultMask = ""
        var i = 0
        while (i < mask.length)
        {
            val token = TToken()
            getToken(mask[i], i, mask, token)
            resultMask += if (TokenType.TKNothing != token.tokenType) parseToken(token, pp) else mask[i].toString()
            i += token.tokenLength
        }
        return resultMask
    }

    /**
     * Pobieranie tokena z maski nazwy dokumentu.
     *
     * @param ch     Znak
     * @param pos    Pozycja
     * @param s      Maska do sparsowania
     * @param aToken Token z maski
     */
    private fun getToken(ch : Char, pos : Int, s : String, aToken : TToken)
    {
        aToken.tokenType = when (ch)
        {
            '?' -> TokenType.TKCustomer
            '@' -> TokenType.TKMonth
            '$' -> TokenType.TKYear
            '*' -> TokenType.TKResource
            '#' -> TokenType.TKAutoNumber
            '^' -> TokenType.TKDeviceSymbol
            '&' -> TokenType.TKOfferNumber
            else -> TokenType.TKNothing
        }
        aToken.tokenLength = 1
        if (aToken.tokenType != TokenType.TKNothing && pos + 1 < s.length)
            do
            {
                if (s[pos + aToken.tokenLength] != ch)
                    break
                aToken.tokenLength++
            } while (pos + aToken.tokenLength < s.length)
    }

    /**
     * Parsowanie pojedynczego tokena.
     *
     * @param aToken Token
     * @param pp     Parametry parsowania
     * @return Sparsowany token
     */
    private fun parseToken(aToken : TToken, pp : TParseParam) : String
    {
        var result : String
        if (aToken.tokenType === TokenType.TKAutoNumber)
        {
            val format = String.format("%%0%dd", aToken.tokenLength)
            result = String.format(format, pp.nextFreeNumber)
            return result
        }
        if (aToken.tokenType === TokenType.TKYear)
        {
            result = String.format("%d", pp.iDate.year + 1900)
            return result.substring(result.length - aToken.tokenLength)
        }
        if (aToken.tokenType === TokenType.TKMonth)
        {
            result = String.format("%02d", pp.iDate.month + 1)
            return result
        }
        if (aToken.tokenType === TokenType.TKResource)
        {
            val resourceSymbol = getResourceSymbol(pp.iDocCategory, pp.resourceId)
            if (resourceSymbol.length >= aToken.tokenLength)
            {
                return resourceSymbol.substring(0, aToken.tokenLength)
            }
            return resourceSymbol
        }
        if (aToken.tokenType === TokenType.TKCustomer)
        {
            return pp.customer?.distinguishFeat ?: ""
        }
        if (aToken.tokenType === TokenType.TKDeviceSymbol)
        {
            val userId = ApplicationContext.getInstance().applicationInfo.userId
            var aUser = CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.User, userId) as User?
            if (aUser == null)
            {
                val aUserRepository = UserRepository(null)
                aUser = aUserRepository.find(EntityIdentity("UserId", userId)) as User?
            }
            result = aUser?.systemId ?: ""
            if (result.length >= aToken.tokenLength)
            {
                return result.substring(result.length - aToken.tokenLength)
            }
            return result
        }
        if (aToken.tokenType === TokenType.TKOfferNumber)
        {
            val format = String.format("%%0%dd", aToken.tokenLength)
            return String.format(format, pp.offerDocumentNumber)
        }
        return ""
    }

    override fun find(entityIdentity : EntityIdentity) : EntityElement?
    {
        return null
    }

    override fun modify(item : EntityElement) : EntityElement?
    {
        return null
    }

    /**
     * Token maski numeru dokumentu.
     */
    private inner class TToken
    {
        var tokenLength : Int = 0
        var tokenType : TokenType = TokenType.TKNothing
    }

    companion object
    {

        //all types
        private const val SelectQuery = "SELECT NextValue FROM dbo_DocNumeration WHERE UserId=@UserId AND DocumentCategory=@DocumentCategory AND DocumentType=@DocumentType AND ResourceId=@ResourceId AND Period=@Period"
        //all types
        private const val InsertQuery = "INSERT INTO dbo_DocNumeration (UserId,DocumentCategory,DocumentType,ResourceId,Period,NextValue) VALUES (@UserId,@DocumentCategory,@DocumentType,@ResourceId,@Period,1)"
        //all types
        private const val UpdateQuery = "UPDATE dbo_DocNumeration SET NextValue=@NextValue WHERE UserId=@UserId AND DocumentCategory=@DocumentCategory AND DocumentType=@DocumentType AND ResourceId=@ResourceId AND Period=@Period"
    }
}
