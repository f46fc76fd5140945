-- Data of the replication stand-in (stubs/servers/ReplicationServer.java): INSERT statements only.
-- srv_User: the server's own users; the app's password hash is checked against Password with SystemId.
INSERT INTO srv_User (Login, Password, SystemId) VALUES ('JAN', 'jan', '3000002'), ('OLA', 'ola', '4000001');
-- The rows below go to the device. dbo_User.Password = ValueEncoder.encryptPassword(password, SystemId).
INSERT INTO dbo_User (UserId, Name, Login, Password, IsAdmin, SystemId, GlobalAutoincrement, ReportWarehouseId, ITextLicences) VALUES
 (10, 'Jan Handlowiec', 'JAN', 'A2696E5011EA920B9F7ED8B384B57444617CFE62', 1, '3000002', 3, 1, 0),
 (11, 'Ola Magazynier', 'OLA', '8BED95492901EDAE0786A594793F8B102292540A', 0, '4000001', 3, 1, 0);
INSERT INTO dbo_Company (CompanyId, Name, FullName, Nip, Regon, PostalCode, City, Street, LocumNumber, BankName, AccountNumber, DefaultTillId, PrintHeader, PrintFooter) VALUES
 (1, 'Hurt-Pol', 'Hurt-Pol Sp. z o.o.', '9510001234', '140000000', '02-001', 'Warszawa', 'Grójecka', '21', 'Bank Serwerowy S.A.', '61 1090 1014 0000 0712 1981 2874', 1, 'Hurt-Pol', 'Dziękujemy');
INSERT INTO dbo_Till (TillId, Name, Symbol) VALUES (1, 'Kasa terenowa', 'KT');
INSERT INTO dbo_Warehouse (WarehouseId, Name, Symbol, SynchronizeSymbol) VALUES (1, 'Magazyn centralny', 'MC', 'MC');
INSERT INTO dbo_ResourceAssignment (AppCardId, SourceId, ReadOnly) VALUES (1, 1, 0);
INSERT INTO dbo_Unit (UnitId, Name, Divisible) VALUES (1, 'szt.', 0), (2, 'kg', 1);
INSERT INTO dbo_StawkaVat (TaxId, VatCode, Name, Rate, Active, Sort) VALUES (1, '23', '23%', 23, 1, 1), (2, '8', '8%', 8, 1, 2), (3, 'zw', 'zw.', 0, 1, 3);
INSERT INTO dbo_Currency (CurrencyId, Symbol, Rate) VALUES (1, 'PLN', 1), (2, 'EUR', 4.31);
INSERT INTO dbo_Price (PriceId, Name) VALUES (1, 'Detaliczna'), (2, 'Hurtowa');
INSERT INTO dbo_PaymentForm (PaymentFormId, Name, TermReceivables, TermLiabilities, Active) VALUES (1, 'Gotówka', 0, 0, 1), (2, 'Przelew', 21, 21, 1);
INSERT INTO dbo_Region (RegionId, Name) VALUES (1, 'mazowieckie');
INSERT INTO dbo_CustomerGroup (GroupId, PriceId, Discount, Name, IsDefault) VALUES (1, 1, 0, 'Sklepy', 1), (2, 2, 3, 'Hurtownie', 0);
INSERT INTO dbo_Customer (CustomerId, PayerId, CustomerStatus, GroupId, CountryCode, Name, FullName, NIP, Recipient, Supplier, TaxPayer, RegionId, PostalCode, City, Street, LocumNumber, Email, TradeCredit, DaysDelay, SaleLock, DefDiscount, DefPaymentForm, TermReceivables, UserId, WarehouseLock, DeleteProposal, PhoneNumber) VALUES
 (101, 101, 1, 1, 'PL', 'Delikatesy Kasztan', 'Delikatesy Kasztan Anna Lis', '5250007313', 1, 0, 1, 1, '05-800', 'Pruszków', 'Kasztanowa', '7', 'kasztan@example.pl', 3000, 7, 0, 0, 1, 0, 10, 0, 0, '227001122'),
 (102, 102, 1, 2, 'PL', 'Hurtownia Orzeł', 'Hurtownia Orzeł Sp. j.', '1130004455', 1, 1, 1, 1, '03-700', 'Warszawa', 'Targowa', '40', 'biuro@orzel.example.pl', 15000, 21, 0, 3, 2, 21, 10, 0, 0, '226003344');
INSERT INTO dbo_UserCustomer (UserId, CustomerId, IsHided) VALUES (10, 101, 0), (10, 102, 0);
INSERT INTO dbo_ProductCategory (CategoryId, Name, WarehouseId, IsDefault) VALUES (1, 'Kawa i herbata', NULL, 1);
INSERT INTO dbo_ProductCategoryTree (CategoryId, Name, ParentCategoryId, WarehouseId) VALUES (1, 'Kawa i herbata', NULL, 1);
INSERT INTO dbo_Product (ProductId, CategoryId, TaxSale, TaxSaleValue, TaxPurchase, TaxPurchaseValue, ProductType, Name, FullName, CatalogIndex, TradeIndex, StockChange, Discountable, ShowWarning, WarehouseLock, BarCode, Producer, Country) VALUES
 (201, 1, '23', 23, '23', 23, 0, 'Kawa ziarnista 1 kg', 'Kawa ziarnista arabica 1 kg', 'KAW-001', 'KZ1000', 1, 1, 0, 0, '5901234123457', 'Palarnia Serwer', 'PL'),
 (202, 1, '8', 8, '8', 8, 0, 'Herbata czarna 100 szt.', 'Herbata czarna ekspresowa 100 torebek', 'HER-001', 'HC100', 1, 1, 0, 0, '5901234123464', 'Herbaciarnia Serwer', 'PL');
INSERT INTO dbo_ProductWarehouse (ProductUniqueId, ProductId, WarehouseId, LocalStock, Stock, LocalReserved, Reserved, DefaultPriceId, UnitId, PurchaseUnitId, SaleUnitId, PurchaseNetPrice, PurchaseGrossPrice, StockMinimum, StockMaximum, MinMarkUp) VALUES
 (301, 201, 1, 80, 80, 0, 0, 1, 1, 1, 1, 52.00, 63.96, 10, 200, 0),
 (302, 202, 1, 150, 150, 0, 0, 1, 1, 1, 1, 9.50, 10.26, 20, 400, 0);
INSERT INTO dbo_ProductUnit (ProductUniqueId, UnitId, ConversionRate, Divisible) VALUES (301, 1, 1, 0), (302, 1, 1, 0);
INSERT INTO dbo_ProductPrice (ProductUniqueId, PriceId, NetPrice, GrossPrice) VALUES (301, 1, 73.17, 90.00), (301, 2, 65.04, 80.00), (302, 1, 13.89, 15.00), (302, 2, 12.04, 13.00);
INSERT INTO dbo_DocNumerationDef (DocumentCategory, DocumentType, ResourceId, Periodicity, ResourceDependency, NumerationMode, NumberTemplate) VALUES
 (1, 1, NULL, 2, 0, 0, 'FS/#N#/#M#/#Y#'), (1, 2, NULL, 2, 0, 0, 'PAR/#N#/#M#/#Y#'), (4, 3, NULL, 2, 0, 0, 'ZAM/#N#/#M#/#Y#'),
 (2, 11, NULL, 2, 0, 0, 'WZ/#N#/#M#/#Y#'), (3, 21, NULL, 2, 0, 0, 'KP/#N#/#M#/#Y#');
INSERT INTO dbo_Parameter (ParameterId, ParameterValue) VALUES (3, '8'), (4, '30'), (10, '1'), (11, '2'), (12, '1'), (19, '1'), (20, '1'), (34, '1');
INSERT INTO dbo_Message (MessageId, MessageDate, MessageBody, Status) VALUES (1, '2025-06-01 08:00:00.000', 'Dane z serwera replikacji (stand-in).', 0);
INSERT INTO dbo_Version (VersionId, VersionName) VALUES (1, 'Wersja 9.20.0');
INSERT INTO dbo_AIRemarksParam (AIRemarksParamId, Name, IsTranslationActive, IsActive, SkipEmptyRemarks, DocumentTypeId, AddTask, AddField1) VALUES (1, 'Zamówienia od odbiorców', 0, 1, 1, 3, 'Popraw literówki.', 0);
