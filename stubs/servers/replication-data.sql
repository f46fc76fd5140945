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
INSERT INTO dbo_ResourceAssignment (AppCardId, SourceId, ReadOnly) VALUES (4, 1, 0), (5, 1, 0);
INSERT INTO dbo_Unit (UnitId, Name, Divisible) VALUES (1, 'szt.', 0), (2, 'kg', 1);
INSERT INTO dbo_StawkaVat (TaxId, VatCode, Name, Rate, Active, Sort) VALUES (1, '23', '23%', 23, 1, 1), (2, '8', '8%', 8, 1, 2), (3, 'zw', 'zw.', 0, 1, 3);
INSERT INTO dbo_Currency (CurrencyId, Symbol, Rate) VALUES (1, 'PLN', 1), (2, 'EUR', 4.31);
INSERT INTO dbo_Price (PriceId, Name) VALUES (1, 'Detaliczna'), (2, 'Hurtowa');
INSERT INTO dbo_PaymentForm (PaymentFormId, Name, TermReceivables, TermLiabilities, Active) VALUES (1, 'Gotówka', 0, 0, 1), (2, 'Przelew', 21, 21, 1);
INSERT INTO dbo_Region (RegionId, Name) VALUES (1, 'mazowieckie');
INSERT INTO dbo_RouteKind (RouteKindId, RouteKindItr, RouteName, RouteNameButton) VALUES (1, '1', 'Wizyta handlowa', 'Wizyta'), (2, '2', 'Dostawa', 'Dostawa');
INSERT INTO dbo_CustomerGroup (GroupId, PriceId, Discount, Name, IsDefault) VALUES (1, 1, 0, 'Sklepy', 1), (2, 2, 3, 'Hurtownie', 0);
INSERT INTO dbo_Customer (CustomerId, PayerId, CustomerStatus, GroupId, CountryCode, Name, FullName, NIP, Recipient, Supplier, TaxPayer, RegionId, PostalCode, City, Street, LocumNumber, Email, TradeCredit, DaysDelay, SaleLock, DefDiscount, DefPaymentForm, TermReceivables, UserId, WarehouseLock, DeleteProposal, PhoneNumber, RouteKindId) VALUES
 (101, 101, 1, 1, 'PL', 'Delikatesy Kasztan', 'Delikatesy Kasztan Anna Lis', '5250007313', 1, 0, 1, 1, '05-800', 'Pruszków', 'Kasztanowa', '7', 'kasztan@example.pl', 3000, 7, 0, 0, 1, 0, 10, 0, 0, '227001122', 1),
 (102, 102, 1, 2, 'PL', 'Hurtownia Orzeł', 'Hurtownia Orzeł Sp. j.', '1130004455', 1, 1, 1, 1, '03-700', 'Warszawa', 'Targowa', '40', 'biuro@orzel.example.pl', 15000, 21, 0, 3, 2, 21, 10, 0, 0, '226003344', 1);
INSERT INTO dbo_UserCustomer (UserId, CustomerId, IsHided) VALUES (10, 101, 0), (10, 102, 0), (11, 101, 0), (11, 102, 0);
INSERT INTO dbo_ProductCategory (CategoryId, Name, WarehouseId, IsDefault) VALUES (1, 'Kawa i herbata', NULL, 1);
INSERT INTO dbo_ProductCategoryTree (CategoryId, Name, ParentCategoryId, WarehouseId) VALUES (1, 'Kawa i herbata', NULL, 1);
INSERT INTO dbo_Product (ProductId, CategoryId, TaxSale, TaxSaleValue, TaxPurchase, TaxPurchaseValue, ProductType, Name, Name2, FullName, CatalogIndex, TradeIndex, StockChange, Discountable, ShowWarning, WarehouseLock, BarCode, Producer, Country) VALUES
 (201, 1, '23', 23, '23', 23, 0, 'Kawa ziarnista 1 kg', '', 'Kawa ziarnista arabica 1 kg', 'KAW-001', 'KZ1000', 1, 1, 0, 0, '5901234123457;', 'Palarnia Serwer', 'PL'),
 (202, 1, '8', 8, '8', 8, 0, 'Herbata czarna 100 szt.', '', 'Herbata czarna ekspresowa 100 torebek', 'HER-001', 'HC100', 1, 1, 0, 0, '5901234123464;', 'Herbaciarnia Serwer', 'PL');
INSERT INTO dbo_Barcode (BarcodeId, WarId, BarCode, ProductId, UnitId, DefQuantity, Description, IsDeletedByMobUser) VALUES
 (1, '1', '5901234123457', 201, 1, 1, 'Opakowanie 1 kg', 0), (2, '1', '5901234123464', 202, 1, 1, 'Pudełko 100 torebek', 0);
INSERT INTO dbo_ProductWarehouse (ProductUniqueId, ProductId, WarehouseId, LocalStock, Stock, LocalReserved, Reserved, DefaultPriceId, UnitId, PurchaseUnitId, SaleUnitId, PurchaseNetPrice, PurchaseGrossPrice, StockMinimum, StockMaximum, MinMarkUp) VALUES
 (301, 201, 1, 80, 80, 0, 0, 1, 1, 1, 1, 52.00, 63.96, 10, 200, 0),
 (302, 202, 1, 150, 150, 0, 0, 1, 1, 1, 1, 9.50, 10.26, 20, 400, 0);
INSERT INTO dbo_ProductUnit (ProductUniqueId, UnitId, ConversionRate, Divisible) VALUES (301, 1, 1, 0), (302, 1, 1, 0);
INSERT INTO dbo_ProductPrice (ProductUniqueId, PriceId, NetPrice, GrossPrice) VALUES (301, 1, 73.17, 90.00), (301, 2, 65.04, 80.00), (302, 1, 13.89, 15.00), (302, 2, 12.04, 13.00);
INSERT INTO dbo_DocNumerationDef (DocumentCategory, DocumentType, ResourceId, Periodicity, ResourceDependency, NumerationMode, NumberTemplate) VALUES
 (1, 1, 0, 2, 0, 0, 'FS/#/@@/$$$$'), (1, 2, 0, 2, 0, 0, 'PAR/#/@@/$$$$'), (1, -2, 0, 2, 0, 0, 'PRO/#/@@/$$$$'),
 (4, 3, 0, 2, 0, 0, 'ZAM/#/@@/$$$$'), (4, 4, 0, 2, 0, 0, 'ZD/#/@@/$$$$'), (4, 7, 0, 2, 0, 0, 'OF/#/@@/$$$$'),
 (2, 11, 0, 2, 0, 0, 'WZ/#/@@/$$$$'), (2, 12, 0, 2, 0, 0, 'SU/#/@@/$$$$'), (2, 13, 0, 2, 0, 0, 'RW/#/@@/$$$$'),
 (2, 14, 0, 2, 0, 0, 'PW/#/@@/$$$$'), (2, 15, 0, 2, 0, 0, 'MW/#/@@/$$$$'), (2, 16, 0, 2, 0, 0, 'MP/#/@@/$$$$'),
 (2, 17, 0, 2, 0, 0, 'REM/#/@@/$$$$'), (2, 18, 0, 2, 0, 0, 'PZ/#/@@/$$$$'), (2, 19, 0, 2, 0, 0, 'RO/#/@@/$$$$'),
 (3, 21, 0, 2, 0, 0, 'KP/#/@@/$$$$'), (3, 22, 0, 2, 0, 0, 'KW/#/@@/$$$$');
INSERT INTO dbo_Parameter (ParameterId, ParameterValue) VALUES (3, '08:00'), (4, '30'), (10, '1'), (11, '2'), (12, '1'), (19, '1'), (20, '1'), (34, '1'),
 (5, '0'), (6, '0'), (28, '1'), (33, '0'), (37, '1'), (38, '1'), (40, '0'), (51, '20'), (52, '20'), (55, '10'), (59, '1'), (60, '0'), (84, '1'), (96, '0'), (99, '0');
-- Access rights the server grants (level 0, every range) for each right code the app checks.
INSERT INTO dbo_AccessDefinition (AppRightId, RightLevel, Range, Allow) VALUES
 (1, 0, 1, 1), (1, 0, 2, 1), (1, 0, 3, 1), (1, 0, 4, 1), (1, 0, 5, 1), (1, 0, 6, 1),
 (3, 0, 1, 1), (3, 0, 2, 1), (3, 0, 3, 1), (3, 0, 4, 1), (3, 0, 5, 1), (3, 0, 6, 1),
 (6, 0, 1, 1), (6, 0, 2, 1), (6, 0, 3, 1), (6, 0, 4, 1), (6, 0, 5, 1), (6, 0, 6, 1),
 (11, 0, 1, 1), (11, 0, 2, 1), (11, 0, 3, 1), (11, 0, 4, 1), (11, 0, 5, 1), (11, 0, 6, 1),
 (22, 0, 1, 1), (22, 0, 2, 1), (22, 0, 3, 1), (22, 0, 4, 1), (22, 0, 5, 1), (22, 0, 6, 1),
 (24, 0, 1, 1), (24, 0, 2, 1), (24, 0, 3, 1), (24, 0, 4, 1), (24, 0, 5, 1), (24, 0, 6, 1),
 (25, 0, 1, 1), (25, 0, 2, 1), (25, 0, 3, 1), (25, 0, 4, 1), (25, 0, 5, 1), (25, 0, 6, 1),
 (26, 0, 1, 1), (26, 0, 2, 1), (26, 0, 3, 1), (26, 0, 4, 1), (26, 0, 5, 1), (26, 0, 6, 1),
 (27, 0, 1, 1), (27, 0, 2, 1), (27, 0, 3, 1), (27, 0, 4, 1), (27, 0, 5, 1), (27, 0, 6, 1),
 (28, 0, 1, 1), (28, 0, 2, 1), (28, 0, 3, 1), (28, 0, 4, 1), (28, 0, 5, 1), (28, 0, 6, 1),
 (29, 0, 1, 1), (29, 0, 2, 1), (29, 0, 3, 1), (29, 0, 4, 1), (29, 0, 5, 1), (29, 0, 6, 1),
 (30, 0, 1, 1), (30, 0, 2, 1), (30, 0, 3, 1), (30, 0, 4, 1), (30, 0, 5, 1), (30, 0, 6, 1),
 (31, 0, 1, 1), (31, 0, 2, 1), (31, 0, 3, 1), (31, 0, 4, 1), (31, 0, 5, 1), (31, 0, 6, 1),
 (32, 0, 1, 1), (32, 0, 2, 1), (32, 0, 3, 1), (32, 0, 4, 1), (32, 0, 5, 1), (32, 0, 6, 1),
 (34, 0, 1, 1), (34, 0, 2, 1), (34, 0, 3, 1), (34, 0, 4, 1), (34, 0, 5, 1), (34, 0, 6, 1),
 (35, 0, 1, 1), (35, 0, 2, 1), (35, 0, 3, 1), (35, 0, 4, 1), (35, 0, 5, 1), (35, 0, 6, 1),
 (36, 0, 1, 1), (36, 0, 2, 1), (36, 0, 3, 1), (36, 0, 4, 1), (36, 0, 5, 1), (36, 0, 6, 1),
 (38, 0, 1, 1), (38, 0, 2, 1), (38, 0, 3, 1), (38, 0, 4, 1), (38, 0, 5, 1), (38, 0, 6, 1),
 (39, 0, 1, 1), (39, 0, 2, 1), (39, 0, 3, 1), (39, 0, 4, 1), (39, 0, 5, 1), (39, 0, 6, 1),
 (40, 0, 1, 1), (40, 0, 2, 1), (40, 0, 3, 1), (40, 0, 4, 1), (40, 0, 5, 1), (40, 0, 6, 1),
 (41, 0, 1, 1), (41, 0, 2, 1), (41, 0, 3, 1), (41, 0, 4, 1), (41, 0, 5, 1), (41, 0, 6, 1),
 (42, 0, 1, 1), (42, 0, 2, 1), (42, 0, 3, 1), (42, 0, 4, 1), (42, 0, 5, 1), (42, 0, 6, 1),
 (43, 0, 1, 1), (43, 0, 2, 1), (43, 0, 3, 1), (43, 0, 4, 1), (43, 0, 5, 1), (43, 0, 6, 1),
 (44, 0, 1, 1), (44, 0, 2, 1), (44, 0, 3, 1), (44, 0, 4, 1), (44, 0, 5, 1), (44, 0, 6, 1),
 (45, 0, 1, 1), (45, 0, 2, 1), (45, 0, 3, 1), (45, 0, 4, 1), (45, 0, 5, 1), (45, 0, 6, 1),
 (46, 0, 1, 1), (46, 0, 2, 1), (46, 0, 3, 1), (46, 0, 4, 1), (46, 0, 5, 1), (46, 0, 6, 1),
 (47, 0, 1, 1), (47, 0, 2, 1), (47, 0, 3, 1), (47, 0, 4, 1), (47, 0, 5, 1), (47, 0, 6, 1),
 (1002, 0, 1, 1), (1002, 0, 2, 1), (1002, 0, 3, 1), (1002, 0, 4, 1), (1002, 0, 5, 1), (1002, 0, 6, 1),
 (2000, 0, 1, 1), (2000, 0, 2, 1), (2000, 0, 3, 1), (2000, 0, 4, 1), (2000, 0, 5, 1), (2000, 0, 6, 1),
 (2001, 0, 1, 1), (2001, 0, 2, 1), (2001, 0, 3, 1), (2001, 0, 4, 1), (2001, 0, 5, 1), (2001, 0, 6, 1),
 (2002, 0, 1, 1), (2002, 0, 2, 1), (2002, 0, 3, 1), (2002, 0, 4, 1), (2002, 0, 5, 1), (2002, 0, 6, 1),
 (2003, 0, 1, 1), (2003, 0, 2, 1), (2003, 0, 3, 1), (2003, 0, 4, 1), (2003, 0, 5, 1), (2003, 0, 6, 1),
 (2004, 0, 1, 1), (2004, 0, 2, 1), (2004, 0, 3, 1), (2004, 0, 4, 1), (2004, 0, 5, 1), (2004, 0, 6, 1),
 (2005, 0, 1, 1), (2005, 0, 2, 1), (2005, 0, 3, 1), (2005, 0, 4, 1), (2005, 0, 5, 1), (2005, 0, 6, 1),
 (2006, 0, 1, 1), (2006, 0, 2, 1), (2006, 0, 3, 1), (2006, 0, 4, 1), (2006, 0, 5, 1), (2006, 0, 6, 1),
 (2007, 0, 1, 1), (2007, 0, 2, 1), (2007, 0, 3, 1), (2007, 0, 4, 1), (2007, 0, 5, 1), (2007, 0, 6, 1),
 (2008, 0, 1, 1), (2008, 0, 2, 1), (2008, 0, 3, 1), (2008, 0, 4, 1), (2008, 0, 5, 1), (2008, 0, 6, 1),
 (2009, 0, 1, 1), (2009, 0, 2, 1), (2009, 0, 3, 1), (2009, 0, 4, 1), (2009, 0, 5, 1), (2009, 0, 6, 1),
 (2010, 0, 1, 1), (2010, 0, 2, 1), (2010, 0, 3, 1), (2010, 0, 4, 1), (2010, 0, 5, 1), (2010, 0, 6, 1),
 (2011, 0, 1, 1), (2011, 0, 2, 1), (2011, 0, 3, 1), (2011, 0, 4, 1), (2011, 0, 5, 1), (2011, 0, 6, 1),
 (2013, 0, 1, 1), (2013, 0, 2, 1), (2013, 0, 3, 1), (2013, 0, 4, 1), (2013, 0, 5, 1), (2013, 0, 6, 1),
 (2014, 0, 1, 1), (2014, 0, 2, 1), (2014, 0, 3, 1), (2014, 0, 4, 1), (2014, 0, 5, 1), (2014, 0, 6, 1),
 (2015, 0, 1, 1), (2015, 0, 2, 1), (2015, 0, 3, 1), (2015, 0, 4, 1), (2015, 0, 5, 1), (2015, 0, 6, 1),
 (2016, 0, 1, 1), (2016, 0, 2, 1), (2016, 0, 3, 1), (2016, 0, 4, 1), (2016, 0, 5, 1), (2016, 0, 6, 1),
 (2017, 0, 1, 1), (2017, 0, 2, 1), (2017, 0, 3, 1), (2017, 0, 4, 1), (2017, 0, 5, 1), (2017, 0, 6, 1),
 (2018, 0, 1, 1), (2018, 0, 2, 1), (2018, 0, 3, 1), (2018, 0, 4, 1), (2018, 0, 5, 1), (2018, 0, 6, 1),
 (2019, 0, 1, 1), (2019, 0, 2, 1), (2019, 0, 3, 1), (2019, 0, 4, 1), (2019, 0, 5, 1), (2019, 0, 6, 1);
INSERT INTO dbo_Message (MessageId, MessageDate, MessageBody, Status) VALUES (1, '2025-06-01 08:00:00.000', 'Dane z serwera replikacji (stand-in).', 0);
INSERT INTO dbo_Version (VersionId, VersionName) VALUES (1, 'Wersja 9.20.0');
INSERT INTO dbo_AIRemarksParam (AIRemarksParamId, Name, IsTranslationActive, IsActive, SkipEmptyRemarks, DocumentTypeId, AddTask, AddField1) VALUES (1, 'Zamówienia od odbiorców', 0, 1, 1, 3, 'Popraw literówki.', 0);
