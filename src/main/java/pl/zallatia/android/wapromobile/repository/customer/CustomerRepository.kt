/*
 * Maps customer rows in the dbo_Customer table to Customer entities and writes them back, and also
 * answers related questions about bills and duplicates. Reads go through createIndexTable, which
 * looks up each column's position once, and then createEntity, which turns one reader row into a
 * Customer. Writes enter through modify: it gives a new customer an id from the user pool, then
 * sends the entity to insertEntity, updateEntity or deleteEntity according to its EntityState, all
 * inside one transaction. Every query runs on the one connector taken at construction, and each
 * call on it is skipped when that connector is null.
 */
package pl.zallatia.android.wapromobile.repository.customer

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import java.math.BigDecimal
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVersion
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.Version
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.document.BillType
import pl.zallatia.android.wapromobile.entity.document.DocumentMath
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

/**
 * Repository for Customer rows keyed by CustomerId; the identity is handed unchanged to
 * BaseDbEntityRepository, and the connector field below is resolved while the instance is built,
 * so construction can throw.
 */
class CustomerRepository @Throws(LibraryException::class, Exception::class) constructor(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * SQL texts shared by all instances; the @-names in them must match the names used in
     * createParams and the other parameter lists exactly, or the values are not bound.
     */
    companion object {
        /**
         * Used only by findOld; it lists the same leading columns as SelectQuery but none from
         * PhoneNumber onward, and it maps a NULL InPromotion to 0 in SQL.
         */
        private const val SelectQueryOld = "select CustomerId,PayerId,CustomerStatus,GroupId,CountryCode,ViesCheckDate,ViesStatus,GusStatus,GusAction,GusCheckDate,GusDateBegin,GusDateEnd,ClassificationId,Name,FullName,DistinguishFeature,NIP,NIPL,REGON,Recipient,Supplier,TaxPayer,PersDataAgreement,RegionId,PostalCode,City,Street,LocumNumber,Homepage,Email,TradeCredit,DaysDelay,SaleLock,DefDiscount,DefPaymentForm,TermReceivables,TermLiabilities,ShowWarning,Warning,Remarks,UserId,WarehouseLock,RouteKindId,PESEL,DeleteProposal, Latitude, Longitude, SystemId, SynchState, ifnull(InPromotion,0) as InPromotion from dbo_Customer"
        /**
         * Column list read by find and getEntityList; every column named in createIndexTable must
         * appear here under the same name, because the reader looks up ordinals by name.
         */
        private const val SelectQuery = "select CustomerId,PayerId,CustomerStatus,GroupId,CountryCode,ViesCheckDate,ViesStatus,GusStatus,GusAction,GusCheckDate,GusDateBegin,GusDateEnd,ClassificationId,Name,FullName,DistinguishFeature,NIP,NIPL,REGON,Recipient,Supplier,TaxPayer,PersDataAgreement,RegionId,PostalCode,City,Street,LocumNumber,Homepage,Email,TradeCredit,DaysDelay,SaleLock,DefDiscount,DefPaymentForm,TermReceivables,TermLiabilities,ShowWarning,Warning,Remarks,UserId,WarehouseLock,RouteKindId,PESEL,DeleteProposal, Latitude, Longitude, SystemId, SynchState, ifnull(InPromotion,0) as InPromotion, PhoneNumber, DateSendKSeF, DateReceiveKSeF, StopSendingNotifications, CollectivePayments, Internal, CostCustomer, SugarTaxPayer, ProducerGPSR, ImporterGPSR, SplitPayment, ExciseData, EmailKsef, IdCustomerJst, IsVatGroup, KSeFId, LoyalPoints, LoyalAmount, LoyalPrg, LoyalPrgAmount from dbo_Customer"
        private const val DeleteQuery = "delete from dbo_Customer where CustomerId = @CustomerId"
        /**
         * Soft delete: only DeleteProposal changes and the row stays in place; deleteEntity picks
         * this query whenever a hard delete is not allowed.
         */
        private const val DeleteUpdateQuery = "update dbo_Customer set DeleteProposal = @DeleteProposal where CustomerId = @CustomerId"
        /**
         * Column and parameter lists must stay in step with createParams; SynchState is not
         * inserted, so a new row gets whatever the table supplies for it.
         */
        private const val InsertQuery = "insert into dbo_Customer( CustomerId, PayerId, CustomerStatus, GroupId, CountryCode, ViesCheckDate, ViesStatus, GusStatus, GusAction, GusCheckDate, GusDateBegin, GusDateEnd, ClassificationId, Name, FullName, DistinguishFeature, NIP, NIPL, REGON, Recipient, Supplier, TaxPayer, PersDataAgreement, RegionId, PostalCode, City, Street, LocumNumber, Homepage, Email, TradeCredit, DaysDelay, SaleLock, DefDiscount, DefPaymentForm, TermReceivables, TermLiabilities, ShowWarning, Warning, Remarks, UserId, WarehouseLock, RouteKindId, PESEL, DeleteProposal, Latitude, Longitude, SystemId, InPromotion, PhoneNumber, DateSendKSeF, DateReceiveKSeF, StopSendingNotifications, CollectivePayments, Internal, CostCustomer, SugarTaxPayer, ProducerGPSR, ImporterGPSR, SplitPayment, ExciseData, EmailKsef, IdCustomerJst, IsVatGroup, KSeFId, LoyalPoints, LoyalAmount, LoyalPrg, LoyalPrgAmount) values( @CustomerId, @PayerId, @CustomerStatus, @GroupId, @CountryCode, @ViesCheckDate, @ViesStatus, @GusStatus, @GusAction, @GusCheckDate, @GusDateBegin, @GusDateEnd, @ClassificationId, @Name, @FullName, @DistinguishFeature, @NIP, @NIPL, @REGON, @Recipient, @Supplier, @TaxPayer, @PersDataAgreement, @RegionId, @PostalCode, @City, @Street, @LocumNumber, @Homepage, @Email, @TradeCredit, @DaysDelay, @SaleLock, @DefDiscount, @DefPaymentForm, @TermReceivables, @TermLiabilities, @ShowWarning, @Warning, @Remarks, @UserId, @WarehouseLock, @RouteKindId, @PESEL, @DeleteProposal, @Latitude, @Longitude, @SystemId, @InPromotion, @PhoneNumber, @DateSendKSeF, @DateReceiveKSeF, @StopSendingNotifications, @CollectivePayments, @Internal, @CostCustomer, @SugarTaxPayer, @ProducerGPSR, @ImporterGPSR, @SplitPayment, @ExciseData, @EmailKsef, @IdCustomerJst, @IsVatGroup, @KSeFId, @LoyalPoints, @LoyalAmount, @LoyalPrg, @LoyalPrgAmount)"
        /**
         * CustomerId is used only in the where clause, so updateEntity can never change a
         * customer's id; SynchState is not written here either.
         */
        private const val UpdateQuery = "update dbo_Customer set PayerId = @PayerId, CustomerStatus = @CustomerStatus, GroupId = @GroupId, CountryCode = @CountryCode, ViesCheckDate = @ViesCheckDate, ViesStatus = @ViesStatus, GusStatus = @GusStatus, GusAction = @GusAction, GusCheckDate = @GusCheckDate, GusDateBegin = @GusDateBegin, GusDateEnd = @GusDateEnd, ClassificationId = @ClassificationId, Name = @Name, FullName = @FullName, DistinguishFeature = @DistinguishFeature, NIP = @NIP, NIPL = @NIPL, REGON = @REGON, Recipient = @Recipient, Supplier = @Supplier, TaxPayer = @TaxPayer, PersDataAgreement = @PersDataAgreement, RegionId = @RegionId, PostalCode = @PostalCode, City = @City, Street = @Street, LocumNumber = @LocumNumber, Homepage = @Homepage, Email = @Email, TradeCredit = @TradeCredit, DaysDelay = @DaysDelay, SaleLock = @SaleLock, DefDiscount = @DefDiscount, DefPaymentForm = @DefPaymentForm, TermReceivables = @TermReceivables, TermLiabilities = @TermLiabilities, ShowWarning = @ShowWarning, Warning = @Warning, Remarks = @Remarks, UserId = @UserId, WarehouseLock = @WarehouseLock, RouteKindId = @RouteKindId, PESEL = @PESEL, DeleteProposal = @DeleteProposal, Latitude = @Latitude, Longitude = @Longitude, SystemId = @SystemId, InPromotion = @InPromotion, PhoneNumber = @PhoneNumber, DateSendKSeF = @DateSendKSeF, DateReceiveKSeF = @DateReceiveKSeF, StopSendingNotifications = @StopSendingNotifications, CollectivePayments = @CollectivePayments, Internal = @Internal, CostCustomer = @CostCustomer, SugarTaxPayer = @SugarTaxPayer, ProducerGPSR = @ProducerGPSR, ImporterGPSR = @ImporterGPSR, SplitPayment = @SplitPayment, ExciseData = @ExciseData, EmailKsef = @EmailKsef, IdCustomerJst = @IdCustomerJst, IsVatGroup = @IsVatGroup, KSeFId = @KSeFId, LoyalPoints = @LoyalPoints, LoyalAmount = @LoyalAmount, LoyalPrg = @LoyalPrg, LoyalPrgAmount = @LoyalPrgAmount where CustomerId = @CustomerId"
        private const val SelectOverdueWorthQuery = "select sum( coalesce( b.WorthGross, 0 ) - coalesce( b.WorthPayments, 0 ) ) from dbo_Bill b where b.Type = @Type and b.Paid = 0 and ( b.PayerId = @CustomerId or b.PayerId = @PayerId ) and julianday( Date( @CurrentDate ) ) - julianday( Date( b.PaymentDate ) ) > @DaysDelay "
        private const val SelectUniqueQuery = "select CustomerId from dbo_Customer where CustomerId != coalesce( @CustomerId, -1 ) and "
        private const val CountCustsQuery = "select count(customerId) from dbo_Customer"
    }

    /**
     * Taken once per instance from the DataBaseManager singleton for the configured database;
     * Application.instance must already be set or the !! throws while the repository is built.
     */
    private var _connector: IDbConnector? = DataBaseManager.getInstance(Application.instance!!.application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector

    /**
     * Builds a Customer from the current reader row; indexTable must come from createIndexTable,
     * because each slot below is read by its fixed position in that array.
     */
    @Throws(Exception::class)
    private fun createEntity(reader: IDataReader, indexTable: IntArray): Customer {
        val customer: Customer
        val defaultBool = false
        val defaultInt = 0
        // CustomerId and PayerId are read with no NULL check, so both columns are expected to hold
        // a value in every row.
        val customerId = reader.getInt32(indexTable[0])
        val payerId = reader.getInt32(indexTable[1])
        val status = if (reader.isDBNull(indexTable[2]))  null else reader.getInt32(indexTable[2])
        val groupId = if (reader.isDBNull(indexTable[3]))  null else reader.getInt32(indexTable[3])
        val classificationId = if (reader.isDBNull(indexTable[4]))  null else reader.getInt32(indexTable[4])
        val name = if (reader.isDBNull(indexTable[5]))  null else reader.getString(indexTable[5])
        val fullName = if (reader.isDBNull(indexTable[6]))  null else reader.getString(indexTable[6])
        val distinguishFeat = if (reader.isDBNull(indexTable[7]))  null else reader.getString(indexTable[7])
        val nip = if (reader.isDBNull(indexTable[8]))  null else reader.getString(indexTable[8])
        val nipl = if (reader.isDBNull(indexTable[9]))  null else reader.getString(indexTable[9])
        val regon = if (reader.isDBNull(indexTable[10]))  null else reader.getString(indexTable[10])
        // A NULL Recipient or Supplier is read as false, so the entity cannot tell a missing flag
        // from an explicit false.
        val recipient = if (reader.isDBNull(indexTable[11]))  defaultBool else reader.getBoolean(indexTable[11])
        val supplier = if (reader.isDBNull(indexTable[12]))  defaultBool else reader.getBoolean(indexTable[12])
        val taxPayer = if (reader.isDBNull(indexTable[13]))  defaultInt else reader.getInt32(indexTable[13])
        val persDataAgreement = if (reader.isDBNull(indexTable[14]))  defaultBool else reader.getBoolean(indexTable[14])
        val regionId = if (reader.isDBNull(indexTable[15]))  null else reader.getInt32(indexTable[15])
        val postalCode = if (reader.isDBNull(indexTable[16]))  null else reader.getString(indexTable[16])
        val city = if (reader.isDBNull(indexTable[17]))  null else reader.getString(indexTable[17])
        val street = if (reader.isDBNull(indexTable[18]))  null else reader.getString(indexTable[18])
        val locumNumber = if (reader.isDBNull(indexTable[19]))  null else reader.getString(indexTable[19])
        val homepage = if (reader.isDBNull(indexTable[20]))  null else reader.getString(indexTable[20])
        val email = if (reader.isDBNull(indexTable[21]))  null else reader.getString(indexTable[21])
        // Money-like columns are read as BigDecimal through getReal, and NULL becomes zero so that
        // later arithmetic never sees null.
        val tradeCredit = if (reader.isDBNull(indexTable[22]))  BigDecimal.ZERO else reader.getReal(indexTable[22])
        val daysDelay = if (reader.isDBNull(indexTable[23]))  defaultInt else reader.getInt32(indexTable[23])
        val saleLock = if (reader.isDBNull(indexTable[24]))  defaultInt else reader.getInt32(indexTable[24])
        val defDiscount = if (reader.isDBNull(indexTable[25]))  BigDecimal.ZERO else reader.getReal(indexTable[25])
        val defPaymentFormId = if (reader.isDBNull(indexTable[26]))  null else reader.getInt32(indexTable[26])
        val termReceivables = if (reader.isDBNull(indexTable[27]))  defaultInt else reader.getInt32(indexTable[27])
        val termLiabilities = if (reader.isDBNull(indexTable[28]))  defaultInt else reader.getInt32(indexTable[28])
        // Same NULL-to-false rule as above, written with the test reversed.
        val showWarning = if (!reader.isDBNull(indexTable[29])) reader.getBoolean(indexTable[29]) else defaultBool
        val warning = if (reader.isDBNull(indexTable[30]))  null else reader.getString(indexTable[30])
        val remarks = if (reader.isDBNull(indexTable[31]))  null else reader.getString(indexTable[31])
        val userId = if (reader.isDBNull(indexTable[32]))  null else reader.getInt32(indexTable[32])
        // WarehouseLock and RouteKindId are read with no NULL check, unlike their neighbours.
        val warehouseLock = reader.getBoolean(indexTable[33])
        val routeKindId = reader.getInt32(indexTable[34])
        val pesel = if (reader.isDBNull(indexTable[35]))  null else reader.getString(indexTable[35])
        val delProposal = if (reader.isDBNull(indexTable[36]))  defaultInt else reader.getInt32(indexTable[36])
        val lat = if (reader.isDBNull(indexTable[37]))  null else reader.getReal(indexTable[37])
        val long = if (reader.isDBNull(indexTable[38]))  null else reader.getReal(indexTable[38])
        val systemId = if (reader.isDBNull(indexTable[39]))  null else reader.getString(indexTable[39])
        // SynchState has no NULL check either; it is applied after construction, and canDelete
        // compares it with 2.
        val synchState = reader.getInt32(indexTable[40])
        // Unlike the other flags, InPromotion stays null when the column is NULL; SelectQuery
        // already maps NULL to 0 in SQL, so with that query this case should not come up.
        val inPromotion = if (reader.isDBNull(indexTable[41]))  null else reader.getBoolean(indexTable[41])
        val countryCode = if (reader.isDBNull(indexTable[42]))  null else reader.getString(indexTable[42])
        val viesCheckDate = if (reader.isDBNull(indexTable[43]))  null else reader.getString(indexTable[43])
        val viesStatus = if (!reader.isDBNull(indexTable[44])) reader.getInt32(indexTable[44]) else defaultInt
        val gusStatus = if (!reader.isDBNull(indexTable[45])) reader.getInt32(indexTable[45]) else defaultInt
        val gusAction = if (reader.isDBNull(indexTable[46]))  null else reader.getString(indexTable[46])
        val gusCheckDate = if (reader.isDBNull(indexTable[47]))  null else reader.getString(indexTable[47])
        val gusDateBegin = if (reader.isDBNull(indexTable[48]))  null else reader.getString(indexTable[48])
        val gusDateEnd = if (reader.isDBNull(indexTable[49]))  null else reader.getString(indexTable[49])
        val phoneNumber = if (reader.isDBNull(indexTable[50]))  null else reader.getString(indexTable[50])
        // KSeF dates are read as date-times, while the VIES and GUS dates above stay plain
        // strings.
        val dateSendKSeF: Date?   = if (reader.isDBNull(indexTable[51])) null else reader.getDateTime(indexTable[51])
        val dateReceiveKSeF: Date? = if (reader.isDBNull(indexTable[52])) null else reader.getDateTime(indexTable[52])
        val stopSendingNotifications = if (reader.isDBNull(indexTable[53])) null else reader.getBoolean(indexTable[53])
        val collectivePayments = if (reader.isDBNull(indexTable[54])) null else reader.getBoolean(indexTable[54])
        val internal = if (reader.isDBNull(indexTable[55])) null else reader.getBoolean(indexTable[55])
        val costCustomer = if (reader.isDBNull(indexTable[56])) null else reader.getBoolean(indexTable[56])
        val sugarTaxPayer = if (reader.isDBNull(indexTable[57])) null else reader.getBoolean(indexTable[57])
        val producerGPSR = if (reader.isDBNull(indexTable[58])) null else reader.getBoolean(indexTable[58])
        val importerGPSR = if (reader.isDBNull(indexTable[59])) null else reader.getBoolean(indexTable[59])
        val splitPayment = if (reader.isDBNull(indexTable[60])) null else reader.getInt32(indexTable[60])
        val exciseData = if (reader.isDBNull(indexTable[61])) null else reader.getInt32(indexTable[61])
        val emailKsef = if (reader.isDBNull(indexTable[62])) null else reader.getInt32(indexTable[62])
        val idCustomerJst = if (reader.isDBNull(indexTable[63])) null else reader.getInt32(indexTable[63])
        val isVatGroup = if (reader.isDBNull(indexTable[64])) null else reader.getBoolean(indexTable[64])
        val kSeFId = if (reader.isDBNull(indexTable[65])) null else reader.getString(indexTable[65])
        val loyalPoints = if (reader.isDBNull(indexTable[66])) null else reader.getInt32(indexTable[66])
        val loyalAmount = if (reader.isDBNull(indexTable[67])) null else reader.getReal(indexTable[67])
        val loyalPrg = if (reader.isDBNull(indexTable[68])) null else reader.getBoolean(indexTable[68])
        val loyalPrgAmount = if (reader.isDBNull(indexTable[69])) null else reader.getReal(indexTable[69])
        // The arguments are positional, so their order must match Customer's constructor; it
        // differs from the column order, for example pesel comes right after regon and delProposal
        // before userId.
        customer = Customer(customerId, payerId, status, groupId, classificationId, name, fullName, distinguishFeat, nip, nipl, regon, pesel, recipient, supplier, taxPayer, persDataAgreement,
            regionId, postalCode, city, street, locumNumber, homepage, email, tradeCredit, daysDelay, saleLock, defDiscount, defPaymentFormId, termReceivables, termLiabilities,
            showWarning, warning, remarks, delProposal, userId, warehouseLock, routeKindId, lat, long, systemId, inPromotion, countryCode, viesCheckDate, viesStatus, gusStatus, gusAction, gusCheckDate, gusDateBegin, gusDateEnd, phoneNumber)
        // The newer columns are set one at a time after construction; if any setter throws, the
        // exception is discarded and the customer keeps whatever was set before that point.
        try {
            customer.dateSendKSeF = dateSendKSeF
            customer.dateReceiveKSeF = dateReceiveKSeF
            customer.setStopSendingNotifications(stopSendingNotifications)
            customer.setCollectivePayments(collectivePayments)
            customer.setInternal(internal)
            customer.setCostCustomer(costCustomer)
            customer.setSugarTaxPayer(sugarTaxPayer)
            customer.setProducerGPSR(producerGPSR)
            customer.setImporterGPSR(importerGPSR)
            customer.splitPayment = splitPayment
            customer.exciseData = exciseData
            customer.emailKsef = emailKsef
            customer.idCustomerJst = idCustomerJst
            customer.isVatGroup = isVatGroup
            customer.kSeFId = kSeFId
            customer.loyalPoints = loyalPoints
            customer.loyalAmount = loyalAmount
            customer.setLoyalPrg(loyalPrg)
            customer.loyalPrgAmount = loyalPrgAmount
        } catch (ex: Exception) {
        }
        // The state is set last, after all setters have run, so the loaded entity is reported as
        // Unchanged and modify returns it untouched until it is edited.
        customer.synchState = synchState
        customer.state = EntityState.Unchanged
        return customer
    }

    /**
     * Looks up each column's position by name and returns them in the fixed order that
     * createEntity reads; adding a column means adding it here, in createEntity and in SelectQuery
     * at the same index.
     */
    private fun createIndexTable(reader: IDataReader): IntArray {
        return intArrayOf(
            reader.getOrdinal("CustomerId"),            //0
            reader.getOrdinal("PayerId"),               //1
            reader.getOrdinal("CustomerStatus"),        //2
            reader.getOrdinal("GroupId"),               //3
            reader.getOrdinal("ClassificationId"),      //4
            reader.getOrdinal("Name"),                  //5
            reader.getOrdinal("FullName"),              //6
            reader.getOrdinal("DistinguishFeature"),    //7
            reader.getOrdinal("NIP"),                   //8
            reader.getOrdinal("NIPL"),                  //9
            reader.getOrdinal("REGON"),                 //10
            reader.getOrdinal("Recipient"),             //11
            reader.getOrdinal("Supplier"),              //12
            reader.getOrdinal("TaxPayer"),              //13
            reader.getOrdinal("PersDataAgreement"),     //14
            reader.getOrdinal("RegionId"),              //15
            reader.getOrdinal("PostalCode"),            //16
            reader.getOrdinal("City"),                  //17
            reader.getOrdinal("Street"),                //18
            reader.getOrdinal("LocumNumber"),           //19
            reader.getOrdinal("Homepage"),              //20
            reader.getOrdinal("Email"),                 //21
            reader.getOrdinal("TradeCredit"),           //22
            reader.getOrdinal("DaysDelay"),             //23
            reader.getOrdinal("SaleLock"),              //24
            reader.getOrdinal("DefDiscount"),           //25
            reader.getOrdinal("DefPaymentForm"),        //26
            reader.getOrdinal("TermReceivables"),       //27
            reader.getOrdinal("TermLiabilities"),       //28
            reader.getOrdinal("ShowWarning"),           //29
            reader.getOrdinal("Warning"),               //30
            reader.getOrdinal("Remarks"),               //31
            reader.getOrdinal("UserId"),                //32
            reader.getOrdinal("WarehouseLock"),         //33
            reader.getOrdinal("RouteKindId"),           //34
            reader.getOrdinal("PESEL"),                 //35
            reader.getOrdinal("DeleteProposal"),        //36
            reader.getOrdinal("Latitude"),              //37
            reader.getOrdinal("Longitude"),             //38
            reader.getOrdinal("SystemId"),              //39
            reader.getOrdinal("SynchState"),            //40
            reader.getOrdinal("InPromotion"),           //41
            reader.getOrdinal("CountryCode"),           //42
            reader.getOrdinal("ViesCheckDate"),         //43
            reader.getOrdinal("ViesStatus"),            //44
            reader.getOrdinal("GusStatus"),             //45
            reader.getOrdinal("GusAction"),             //46
            reader.getOrdinal("GusCheckDate"),          //47
            reader.getOrdinal("GusDateBegin"),          //48
            reader.getOrdinal("GusDateEnd"),            //49
            reader.getOrdinal("PhoneNumber"),            //50
            reader.getOrdinal("DateSendKSeF"),            //51
            reader.getOrdinal("DateReceiveKSeF"),            //52
            reader.getOrdinal("StopSendingNotifications"),            //53
            reader.getOrdinal("CollectivePayments"),            //54
            reader.getOrdinal("Internal"),            //55
            reader.getOrdinal("CostCustomer"),            //56
            reader.getOrdinal("SugarTaxPayer"),            //57
            reader.getOrdinal("ProducerGPSR"),            //58
            reader.getOrdinal("ImporterGPSR"),            //59
            reader.getOrdinal("SplitPayment"),            //60
            reader.getOrdinal("ExciseData"),            //61
            reader.getOrdinal("EmailKsef"),            //62
            reader.getOrdinal("IdCustomerJst"),            //63
            reader.getOrdinal("IsVatGroup"),            //64
            reader.getOrdinal("KSeFId"),            //65
            reader.getOrdinal("LoyalPoints"), //66
            reader.getOrdinal("LoyalAmount" ), //67
            reader.getOrdinal("LoyalPrg" ), //68
            reader.getOrdinal("LoyalPrgAmount" ) //69
        )
    }

    private fun createParams(item: Customer, id: Int): List<DbParameter> {
        val parameters: MutableList<DbParameter> = ArrayList()
        // The id comes from the caller rather than from item, so insertEntity can bind a pool id
        // before item.customerId is assigned.
        parameters.add(createParameter("@CustomerId", DbType.Integer, id))
        parameters.add(createParameter("@PayerId", DbType.Integer, item.payerId))
        parameters.add(createParameter("@CustomerStatus", DbType.Integer, item.status))
        parameters.add(createParameter("@GroupId", DbType.Integer, item.groupId))
        parameters.add(createParameter("@ClassificationId", DbType.Integer, item.classificationId))
        parameters.add(createParameter("@Name", DbType.Text, item.name))
        parameters.add(createParameter("@FullName", DbType.Text, item.fullName))
        parameters.add(createParameter("@DistinguishFeature", DbType.Text, item.distinguishFeat))
        parameters.add(createParameter("@NIP", DbType.Text, item.nip))
        parameters.add(createParameter("@NIPL", DbType.Text, item.nipl))
        parameters.add(createParameter("@PESEL", DbType.Text, item.pesel))
        parameters.add(createParameter("@REGON", DbType.Text, item.regon))
        parameters.add(createParameter("@Recipient", DbType.Boolean, item.isRecipient))
        parameters.add(createParameter("@Supplier", DbType.Boolean, item.isSupplier))
        parameters.add(createParameter("@TaxPayer", DbType.Integer, item.taxPayer))
        parameters.add(createParameter("@PersDataAgreement", DbType.Boolean, item.isPersDataAgreement))
        parameters.add(createParameter("@RegionId", DbType.Integer, item.regionId))
        parameters.add(createParameter("@PostalCode", DbType.Text, item.postalCode))
        parameters.add(createParameter("@City", DbType.Text, item.city))
        parameters.add(createParameter("@Street", DbType.Text, item.street))
        parameters.add(createParameter("@LocumNumber", DbType.Text, item.locumNumber))
        parameters.add(createParameter("@Homepage", DbType.Text, item.homepage))
        parameters.add(createParameter("@Email", DbType.Text, item.email))
        // Money values go to the database as rounded text through DocumentMath.roundToText, and
        // are read back through getReal in createEntity.
        parameters.add(createParameter("@TradeCredit", DbType.Text, DocumentMath.roundToText(item.tradeCredit)))
        parameters.add(createParameter("@DaysDelay", DbType.Integer, item.daysDelay))
        parameters.add(createParameter("@SaleLock", DbType.Integer, item.saleLock))
        parameters.add(createParameter("@DefDiscount", DbType.Text, DocumentMath.roundToText(item.defDiscount)))
        parameters.add(createParameter("@DefPaymentForm", DbType.Integer, item.defPaymentFormId))
        parameters.add(createParameter("@TermReceivables", DbType.Integer, item.termReceivables))
        parameters.add(createParameter("@TermLiabilities", DbType.Integer, item.termLiabilities))
        parameters.add(createParameter("@ShowWarning", DbType.Boolean, item.isShowWarning))
        parameters.add(createParameter("@Warning", DbType.Text, item.warning))
        parameters.add(createParameter("@Remarks", DbType.Text, item.remarks))
        parameters.add(createParameter("@UserId", DbType.Integer, item.userId))
        parameters.add(createParameter("@WarehouseLock", DbType.Boolean, item.isWarehouseLock))
        parameters.add(createParameter("@RouteKindId", DbType.Integer, item.routeKindId))
        // DeleteProposal is bound as Boolean here, although createEntity reads it back as an
        // integer.
        parameters.add(createParameter("@DeleteProposal", DbType.Boolean, item.delProposal))
        // Coordinates are bound as text, while createEntity reads them with getReal.
        parameters.add(createParameter("@Latitude", DbType.Text, item.latitude))
        parameters.add(createParameter("@Longitude", DbType.Text, item.longitude))
        parameters.add(createParameter("@SystemId", DbType.Text, item.systemId))
        parameters.add(createParameter("@InPromotion", DbType.Boolean, item.isInPromotion))
        parameters.add(createParameter("@CountryCode", DbType.Text, item.countryCode))
        parameters.add(createParameter("@ViesCheckDate", DbType.Text, item.viesCheckDate))
        parameters.add(createParameter("@ViesStatus", DbType.Integer, item.viesStatus))
        parameters.add(createParameter("@GusStatus", DbType.Integer, item.gusStatus))
        parameters.add(createParameter("@GusAction", DbType.Text, item.gusAction))
        parameters.add(createParameter("@GusCheckDate", DbType.Text, item.gusCheckDate))
        parameters.add(createParameter("@GusDateBegin", DbType.Text, item.gusDateBegin))
        parameters.add(createParameter("@GusDateEnd", DbType.Text, item.gusDateEnd))
        parameters.add(createParameter("@PhoneNumber", DbType.Text, item.phoneNumber))
        parameters.add(createParameter("@DateSendKSeF", DbType.DateTime, item.dateSendKSeF))
        parameters.add(createParameter("@DateReceiveKSeF", DbType.DateTime, item.dateReceiveKSeF))
        parameters.add(createParameter("@StopSendingNotifications", DbType.Boolean, item.stopSendingNotifications))
        parameters.add(createParameter("@CollectivePayments", DbType.Boolean, item.collectivePayments))
        parameters.add(createParameter("@Internal", DbType.Boolean, item.internal))
        parameters.add(createParameter("@CostCustomer", DbType.Boolean, item.costCustomer))
        parameters.add(createParameter("@SugarTaxPayer", DbType.Boolean, item.sugarTaxPayer))
        parameters.add(createParameter("@ProducerGPSR", DbType.Boolean, item.producerGPSR))
        parameters.add(createParameter("@ImporterGPSR", DbType.Boolean, item.importerGPSR))
        parameters.add(createParameter("@SplitPayment", DbType.Integer, item.splitPayment))
        parameters.add(createParameter("@ExciseData", DbType.Integer, item.exciseData))
        parameters.add(createParameter("@EmailKsef", DbType.Integer, item.emailKsef))
        parameters.add(createParameter("@IdCustomerJst", DbType.Integer, item.idCustomerJst))
        parameters.add(createParameter("@IsVatGroup", DbType.Integer, item.isVatGroup))
        parameters.add(createParameter("@KSeFId", DbType.Text, item.kSeFId))
        parameters.add(createParameter("@LoyalPoints", DbType.Integer, item.loyalPoints))
        // The loyalty amounts are bound as text with no rounding, unlike TradeCredit and
        // DefDiscount.
        parameters.add(createParameter("@LoyalAmount", DbType.Text, item.loyalAmount))
        parameters.add(createParameter("@LoyalPrg", DbType.Boolean, item.loyalPrg))
        parameters.add(createParameter("@LoyalPrgAmount", DbType.Text, item.loyalPrgAmount))
        return parameters
    }

    /**
     * Inserts a new row under the given id inside its own named transaction; modify has normally
     * opened an outer transaction already.
     */
    @Throws(Exception::class)
    protected fun insertEntity(item: Customer, id: Int): Customer {
        try {
            _connector?.beginTransaction("CustomerRepository/insertEntity")
            val executeQuery = DbExecuteSingleQuery()
            executeQuery.queryTemplate = InsertQuery
            executeQuery.setParameterList(createParams(item, id))
            _connector?.executeNonQuery(executeQuery)
            // The id is copied to the entity only after the insert has succeeded, so a failed
            // insert leaves customerId as it was.
            item.customerId = id
            // Writes the new id to the log at Warning level each time a customer is inserted.
            Logger.logMessage(Logger.LogType.Warning, id.toString())
            _connector?.commitTransaction()
            // Marked Unchanged only after the commit, so a second modify of the same object does
            // nothing.
            item.state = EntityState.Unchanged
        } catch (e: Exception) {
            e.printStackTrace()
            _connector?.rollbackTransaction()
            throw e
        }
        return item
    }

    /**
     * Overwrites every column of the row that matches item.customerId, inside its own transaction,
     * and marks the entity Unchanged before committing.
     */
    @Throws(Exception::class)
    protected fun updateEntity(item: Customer): Customer {
        try {
            _connector?.beginTransaction("CustomerRepository/updateEntity")
            var customerId = item.customerId
            // A null id is sent as 0 instead of null.
            if (customerId == null) customerId = 0
            val executeQuery = DbExecuteSingleQuery()
            executeQuery.queryTemplate = UpdateQuery
            executeQuery.setParameterList(createParams(item, customerId))
            _connector?.executeNonQuery(executeQuery)
            item.state = EntityState.Unchanged
            _connector?.commitTransaction()
        } catch (e: Exception) {
            _connector?.rollbackTransaction()
            throw e
        }
        return item
    }

    /**
     * Either removes the row or only flags it through DeleteProposal; it always returns null, so
     * modify returns null for Deleted entities.
     */
    @Throws(Exception::class)
    protected fun deleteEntity(item: Customer): Customer? {
        val executeQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
        // DeleteProposal is taken from the entity, so the caller sets it before marking the entity
        // Deleted; DeleteQuery ignores this parameter.
        parameters.add(createParameter("@DeleteProposal", DbType.Integer, item.delProposal))
        executeQuery.setParameterList(parameters)
        // && binds tighter than ||: Start always deletes outright, Bussines deletes outright only
        // when canDelete passes, and any other version, or a failed check, falls back to the soft
        // update.
        if (Version.getVersion() === ApplicationVersion.Start || Version.getVersion() === ApplicationVersion.Bussines && canDelete(item)) {
            executeQuery.queryTemplate = DeleteQuery
        } else {
            executeQuery.queryTemplate = DeleteUpdateQuery
        }
        // This call runs with no transaction of its own and relies on the one opened in modify.
        _connector?.executeNonQuery( executeQuery )
        return null
    }

    /**
     * Allows a hard delete only when the access check for KKontrahenci with range KUsuwanie passes
     * and the entity's synchState equals 2; a null synchState counts as 0 and therefore fails.
     */
    @Throws(LibraryException::class, Exception::class)
    private fun canDelete(item: Customer): Boolean {
        return if (AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KKontrahenci, AccessRange.KUsuwanie, null, null)) {
            (item.synchState ?: 0) == 2
        } else false
    }

    /**
     * Loads at most one customer for the identity: the first row returned is mapped and any
     * further rows are ignored; it returns null when nothing matches or the connector is null.
     */
    @Throws(Exception::class)
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var customer: Customer? = null
        val executeQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList()
        // bindParameters, from the base repository, takes the select text and the identity and
        // returns the query to run, adding its values to parameters.
        executeQuery.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameters)
        executeQuery.setParameterList(parameters)
        val reader = _connector?.executeReader(executeQuery)
        if (reader != null) {
            try {
                if (reader.nextResult()) {
                    customer = createEntity(reader, createIndexTable(reader))
                }
            } finally {
                // The reader is closed in finally, so a mapping exception in createEntity still
                // releases it.
                reader.close()
            }
        }
        return customer
    }

    /**
     * Same flow as find, but it runs SelectQueryOld and maps the result with the same
     * createIndexTable and createEntity.
     */
    @Throws(Exception::class)
    fun findOld(entityIdentity: EntityIdentity): EntityElement? {
        var customer: Customer? = null
        val executeQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList()
        executeQuery.queryTemplate = bindParameters(SelectQueryOld, entityIdentity, parameters)
        executeQuery.setParameterList(parameters)
        val reader = _connector?.executeReader(executeQuery)
        if (reader != null) {
            try {
                if (reader.nextResult()) {
                    customer = createEntity(reader, createIndexTable(reader))
                }
            } finally {
                reader.close()
            }
        }
        return customer
    }

    /**
     * Returns every row of dbo_Customer, unfiltered and in the order the database returns them, as
     * Unchanged entities; the list is empty when the connector is null.
     */
    @Throws(Exception::class)
    override fun getEntityList(): List<IEntityElement> {
        val customers: MutableList<IEntityElement> =  ArrayList()
        val executeQuery = DbExecuteSingleQuery()
        executeQuery.queryTemplate = SelectQuery

        val reader = _connector?.executeReader(executeQuery)
        if (reader != null) {
            try {
                // createIndexTable is called again for each row; the ordinals it returns are the
                // same for every row of one reader.
                while (reader.nextResult()) {
                    customers.add(createEntity(reader, createIndexTable(reader)))
                }
            } finally {
                reader.close()
            }
        }
        return customers
    }

    /**
     * Single entry point for saving: a new id is assigned when needed, then the entity is
     * dispatched on its state, all inside one transaction that is rolled back and rethrown on any
     * error.
     */
    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        return try {
            _connector?.beginTransaction("CustomerRepository/modify")
            // Every item must be a Customer, or the cast throws ClassCastException, which is
            // rolled back and rethrown.
            val customer = item as Customer
            var customerId = customer.customerId
            // A pool id is drawn whenever customerId is null, before the state is known, so a
            // Deleted or Unchanged entity with no id also uses one up.
            if (customerId == null) {
                val userPoolRepository = UserPoolRepository(null)
                // Takes the pool's next Customer id and moves the pool on by one; for example, if
                // the pool returns 500, this customer gets 500 and the pool is set to 501.
                customerId = userPoolRepository.getNextId(UserPoolType.Customer)
                userPoolRepository.setNextId(UserPoolType.Customer, customerId + 1)
            }
            // Each branch returns the value modify hands back: the saved entity for New and
            // Changed, null for Deleted, and the item itself for Unchanged.
            val entity: EntityElement? = when (customer.state) {
                EntityState.New -> {
                    customer.prepareToSave(customerId)
                    insertEntity(customer, customerId)
                }
                EntityState.Changed -> {
                    customer.prepareToSave(customerId)
                    updateEntity(customer)
                }
                EntityState.Deleted -> deleteEntity(customer)
                // Nothing is written, and the commit below still runs.
                EntityState.Unchanged -> item
                else -> throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error))
            }
            // Commits the outer transaction opened above, after the inner one in insertEntity or
            // updateEntity has already committed.
            _connector?.commitTransaction()
            entity
        } catch (e: Exception) {
            _connector?.rollbackTransaction()
            throw e
        }
    }

    /**
     * Returns the overdue unpaid amount on income bills for the customer or its payer, as of date;
     * zero when no bill qualifies.
     */
    @Throws(LibraryException::class)
    fun calcOverdueWorth(customer: Customer, date: Date?): BigDecimal {
        var overdueWorth = BigDecimal.ZERO
        var result: Any?
        val executeQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList()
        // Only income bills are counted, using the numeric value of BillType.KBillTypeIncome.
        parameters.add(createParameter("@Type", DbType.Integer, BillType.KBillTypeIncome.getValue()))
        parameters.add(createParameter("@CustomerId", DbType.Integer, customer.customerId))
        parameters.add(createParameter("@PayerId", DbType.Integer, customer.payerId))
        // The query wraps both dates in Date(), so only the day part is compared; for example,
        // with DaysDelay 7, a bill due 10 days before date counts (10 > 7), and one due 7 days
        // before does not.
        parameters.add(createParameter("@CurrentDate", DbType.DateTime, date))
        parameters.add(createParameter("@DaysDelay", DbType.Integer, customer.daysDelay))
        executeQuery.queryTemplate = SelectOverdueWorthQuery
        executeQuery.setParameterList(parameters)
        // sum() over no rows yields SQL NULL; when the scalar comes back null, overdueWorth stays
        // zero.
        result = _connector?.executeScalar(executeQuery)
        if (result != null) {
            // The scalar is cast to Double before conversion, and BigDecimal(Double) keeps the
            // double's exact binary value with no rounding to a fixed scale.
            overdueWorth = BigDecimal((result as Double).toDouble())
        }
        return overdueWorth
    }

    /**
     * Looks for another customer whose columnName equals value, ignoring case and, when remove is
     * not empty, ignoring every occurrence of remove on both sides; it returns the CustomerId of
     * the match, or -1 when there is none.
     */
    @Throws(LibraryException::class)
    fun isUniqueTextValue(customerId: Int?, columnName: String?, value: String?, remove: String?): Int {
        var columnName = columnName
        var remove = remove
        var result: Int
        val executeQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList()
        // The parameter is named after the column, so checking "NIP" binds "@NIP"; a null
        // columnName gives the bare name "@".
        val valueName = "@" + (columnName ?: "")
        // Null remove and columnName become empty strings, so remove.isNotEmpty() below is the
        // only switch for the replace form.
        if (remove == null) remove = ""
        if (columnName == null) columnName = ""
        // For example, columnName "NIP" with remove "-" appends upper(replace(NIP,'-',''))=upper(
        // replace(@NIP,'-','')), so "12-34" and "1234" are treated as equal; with an empty remove
        // it compares upper(NIP)=upper(@NIP).
        val query = "$SelectUniqueQuery upper(${if (remove.isNotEmpty()) "replace($columnName,\'$remove\','')" else columnName})=upper(${if (remove.isNotEmpty()) " replace($valueName,\'$remove\','')" else valueName})"
        // Passing the customer's own id leaves its row out of the search; a null id excludes
        // nothing, because of the coalesce to -1.
        parameters.add(createParameter("@CustomerId", DbType.Integer, customerId))
        parameters.add(createParameter(valueName, DbType.Text, value))
        executeQuery.queryTemplate = query

        executeQuery.setParameterList(parameters)
        val executeResult = _connector?.executeScalar(executeQuery)
        // -1 means no other customer has the value; otherwise the first CustomerId returned is
        // cast to Int.
        result = -1
        if (executeResult != null) {
            result = executeResult as Int
        }
        return result
    }

    /**
     * True when at least one other customer names customerId as its PayerId; the customer's own
     * row is excluded even if it pays for itself.
     */
    @Throws(LibraryException::class)
    fun isPayer(customerId: Int?): Boolean {
        var result = false
        var count: Any?
        val executeQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList()
        val query = PayerQuery
        // The same id is bound to both parameters: to match PayerId and to exclude that customer's
        // own row.
        parameters.add(createParameter("@PayerId", DbType.Integer, customerId))
        parameters.add(createParameter("@CustomerId", DbType.Integer, customerId))
        executeQuery.queryTemplate = query
        executeQuery.setParameterList(parameters)
        count = _connector?.executeScalar(executeQuery)
        if (count != null) {
            // The count is cast to Int, so this relies on executeScalar returning Int for
            // count(1).
            result = count as Int > 0
        }
        return result
    }

    /**
     * Returns the number of rows in dbo_Customer; when the connector or reader is null, or no row
     * is returned, it returns 1 instead.
     */
    @Throws(Exception::class)
    fun countCustomers(): Int {
        val executeQuery = DbExecuteSingleQuery()
        executeQuery.queryTemplate = CountCustsQuery

        val reader = _connector?.executeReader(executeQuery)
        // Starts at 1, so callers never get 0 from the fallback paths.
        var numberCustomers = 1
        if(reader != null) {
            // The count is the first and only column of the single row.
            if (reader.nextResult()) numberCustomers = reader.getInt32(0)
            reader.close()
        }
        return numberCustomers
    }

    /**
     * Declared as an instance property, unlike the other queries in the companion; isPayer is its
     * only user.
     */
    private val PayerQuery = "select count(1) from dbo_Customer where PayerId = @PayerId and CustomerId <> @CustomerId"

}
