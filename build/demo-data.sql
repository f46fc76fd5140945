-- Demo data loaded by build/demo-database.py after the tables and before the synch triggers.
-- DEMO user: login DEMO, empty password; Password = ValueEncoder.encryptPassword("", SystemId).
INSERT INTO dbo_User (UserId, Name, Login, Password, IsAdmin, SystemId, GlobalAutoincrement, ReportWarehouseId, ITextLicences) VALUES
 (1, 'Użytkownik demonstracyjny', 'DEMO', '7B0DE72C6F2156ED6489F4EA680488B64B33A978', 1, 'DEMO', 3, 1, 0);
INSERT INTO dbo_Company (CompanyId, Name, FullName, Nip, Regon, PostalCode, City, Street, LocumNumber, BankName, AccountNumber, DefaultTillId, PrintHeader, PrintFooter, BdoNumber) VALUES
 (1, 'Firma Demo', 'Firma Demonstracyjna Sp. z o.o.', '5260001246', '012345678', '00-950', 'Warszawa', 'Marszałkowska', '10', 'Bank Demo S.A.', '12 1020 1026 0000 0000 0000 0001', 1, 'Firma Demo', 'Dziękujemy za zakupy', '000012345');
INSERT INTO dbo_Till (TillId, Name, Symbol) VALUES (1, 'Kasa główna', 'KG');
INSERT INTO dbo_Warehouse (WarehouseId, Name, Symbol, SynchronizeSymbol) VALUES (1, 'Magazyn główny', 'MAG', 'MAG'), (2, 'Magazyn samochodowy', 'AUTO', 'AUTO');
INSERT INTO dbo_ResourceAssignment (AppCardId, SourceId, ReadOnly) VALUES (4, 1, 0), (4, 2, 0), (5, 1, 0);
INSERT INTO dbo_Unit (UnitId, Name, Divisible) VALUES (1, 'szt.', 0), (2, 'kg', 1), (3, 'opak.', 0), (4, 'l', 1);
INSERT INTO dbo_StawkaVat (TaxId, VatCode, Name, Rate, Active, Sort) VALUES
 (1, '23', '23%', 23, 1, 1), (2, '8', '8%', 8, 1, 2), (3, '5', '5%', 5, 1, 3), (4, '0', '0%', 0, 1, 4), (5, 'zw', 'zw.', 0, 1, 5);
INSERT INTO dbo_Currency (CurrencyId, Symbol, Rate) VALUES (1, 'PLN', 1), (2, 'EUR', 4.2500), (3, 'USD', 3.9500);
INSERT INTO dbo_Price (PriceId, Name) VALUES (1, 'Detaliczna'), (2, 'Hurtowa'), (3, 'Specjalna');
INSERT INTO dbo_PaymentForm (PaymentFormId, Name, TermReceivables, TermLiabilities, Active) VALUES
 (1, 'Gotówka', 0, 0, 1), (2, 'Przelew', 14, 14, 1), (3, 'Karta', 0, 0, 1);
INSERT INTO dbo_DeliveryForm (DeliveryFormId, CompanyId, Name) VALUES (1, 1, 'Odbiór osobisty'), (2, 1, 'Kurier');
INSERT INTO dbo_Region (RegionId, Name) VALUES (1, 'mazowieckie'), (2, 'małopolskie'), (3, 'wielkopolskie'), (4, 'Niezdefiniowany');
INSERT INTO dbo_CustomerGroup (GroupId, PriceId, Discount, Name, IsDefault) VALUES (1, 1, 0, 'Detaliczni', 1), (2, 2, -5, 'Hurtowi', 0);
INSERT INTO dbo_CustomerClassification (ClassificationId, Name, Description, IsDefault) VALUES (1, 'Standard', 'Klient standardowy', 1), (2, 'VIP', 'Klient kluczowy', 0);
INSERT INTO dbo_RouteKind (RouteKindId, RouteKindItr, RouteName, RouteNameButton) VALUES (1, '1', 'Wizyta handlowa', 'Wizyta'), (2, '2', 'Dostawa', 'Dostawa');
INSERT INTO dbo_Customer (CustomerId, PayerId, CustomerStatus, GroupId, CountryCode, ClassificationId, Name, FullName, NIP, NIPL, REGON, Recipient, Supplier, TaxPayer, PersDataAgreement, RegionId, PostalCode, City, Street, LocumNumber, Email, TradeCredit, DaysDelay, SaleLock, DefDiscount, DefPaymentForm, TermReceivables, TermLiabilities, ShowWarning, UserId, WarehouseLock, RouteKindId, DeleteProposal, Latitude, Longitude, InPromotion, PhoneNumber, LoyalPoints, LoyalPrg) VALUES
 (1, 1, 1, 1, 'PL', 1, 'Sklep Pod Lipą', 'Sklep Spożywczy Pod Lipą Jan Kowalski', '7010002139', '7010002139', '146000000', 1, 0, 1, 1, 1, '00-001', 'Warszawa', 'Lipowa', '5', 'sklep@podlipa.pl', 5000, 7, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 52.2297, 21.0122, 0, '221234567', 0, 0),
 (2, 2, 1, 2, 'PL', 2, 'Hurtownia Zefir', 'Hurtownia Zefir Sp. z o.o.', '6760001238', '6760001238', '351000000', 1, 1, 1, 1, 2, '30-001', 'Kraków', 'Długa', '12', 'biuro@zefir.pl', 20000, 14, 0, -5, 2, 14, 14, 0, 1, 0, 1, 0, 50.0647, 19.9450, 1, '124567890', 0, 0),
 (3, 3, 1, 1, 'PL', 1, 'Kiosk Anna', 'Kiosk Anna Nowak', '7770003699', '7770003699', '300000000', 1, 0, 1, 1, 3, '60-001', 'Poznań', 'Półwiejska', '3', 'anna@kiosk.pl', 1000, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 52.4064, 16.9252, 0, '611112233', 0, 0);
UPDATE dbo_Customer SET Warning = 'Płatność wyłącznie gotówką' WHERE CustomerId = 3;
UPDATE dbo_Customer SET SystemId = 'KH/' || CustomerId;
INSERT INTO dbo_UserCustomer (UserId, CustomerId, IsHided) VALUES (1, 1, 0), (1, 2, 0), (1, 3, 0);
INSERT INTO dbo_CustomerContact (ContactId, CustomerId, IsDefault, Position, FirstName, LastName, PhoneNo, CellPhoneNo, Email) VALUES
 (1, 1, 1, 'Właściciel', 'Jan', 'Kowalski', '221234567', '501234567', 'jan@podlipa.pl'),
 (2, 2, 1, 'Zaopatrzeniowiec', 'Piotr', 'Wiśniewski', '124567890', '602345678', 'piotr@zefir.pl'),
 (3, 2, 0, 'Księgowa', 'Maria', 'Zielińska', '124567891', NULL, 'ksiegowosc@zefir.pl'),
 (4, 3, 1, 'Właścicielka', 'Anna', 'Nowak', '611112233', '703456789', 'anna@kiosk.pl');
INSERT INTO dbo_CustomerBankAccount (AccountId, CustomerId, BankName, BankNumber, AccountNumber, IsDefault, Description) VALUES
 (1, 2, 'Bank Demo S.A.', '10201026', '45 1020 1026 0000 1202 0000 0002', 1, 'Rachunek główny');
INSERT INTO dbo_DeliveryAddress (DeliveryAddressId, CustomerId, FirstName, LastName, FirmName, Street, LocumNumber, PostalCode, City, CountryCode, IsDefault) VALUES
 (1, 2, 'Piotr', 'Wiśniewski', 'Hurtownia Zefir - magazyn', 'Magazynowa', '1', '30-002', 'Kraków', 'PL', 1);
INSERT INTO dbo_ProductCategory (CategoryId, Name, WarehouseId, IsDefault) VALUES (1, 'Napoje', NULL, 1), (2, 'Słodycze', NULL, 0), (3, 'Pieczywo', NULL, 0), (4, 'Usługi', NULL, 0);
INSERT INTO dbo_ProductCategoryTree (CategoryId, Name, ParentCategoryId, WarehouseId) VALUES (1, 'Napoje', NULL, 1), (2, 'Słodycze', NULL, 1), (3, 'Pieczywo', NULL, 1), (4, 'Usługi', NULL, 1);
INSERT INTO dbo_Product (ProductId, CategoryId, TaxSale, TaxSaleValue, TaxPurchase, TaxPurchaseValue, ProductType, Name, FullName, CatalogIndex, TradeIndex, PKWIU, StockChange, Discountable, ShowWarning, WarehouseLock, BarCode, Producer, Country, LoyalPrg) VALUES
 (1, 1, '23', 23, '23', 23, 0, 'Woda mineralna 1,5 l', 'Woda mineralna niegazowana 1,5 l', 'NAP-001', 'WODA15', '11.07.11.0', 1, 1, 0, 0, '5900000000017;5900000000062;', 'Źródło Demo', 'PL', 0),
 (2, 1, '23', 23, '23', 23, 0, 'Sok pomarańczowy 1 l', 'Sok pomarańczowy 100% 1 l', 'NAP-002', 'SOKP1', '10.32.12.0', 1, 1, 0, 0, '5900000000024;', 'Sady Demo', 'PL', 0),
 (3, 2, '8', 8, '8', 8, 0, 'Czekolada mleczna 100 g', 'Czekolada mleczna 100 g', 'SLO-001', 'CZEK100', '10.82.22.0', 1, 1, 0, 0, '5900000000031;', 'Słodycze Demo', 'PL', 0),
 (4, 3, '5', 5, '5', 5, 0, 'Chleb żytni', 'Chleb żytni na zakwasie 500 g', 'PIE-001', 'CHLEB500', '10.71.11.0', 1, 1, 0, 0, '5900000000048;', 'Piekarnia Demo', 'PL', 0),
 (5, 2, '8', 8, '8', 8, 0, 'Cukierki owocowe', 'Cukierki owocowe luzem', 'SLO-002', 'CUKL', '10.82.23.0', 1, 1, 0, 0, '5900000000055;', 'Słodycze Demo', 'PL', 0),
 (6, 4, '23', 23, '23', 23, 1, 'Transport', 'Usługa transportowa', 'USL-001', 'TRANS', '49.41.19.0', 0, 1, 0, 0, NULL, NULL, 'PL', 0),
 (7, 1, '23', 23, '23', 23, 2, 'Skrzynka na butelki', 'Skrzynka zwrotna na butelki', 'OPK-001', 'SKRZ', '22.22.19.0', 1, 0, 0, 0, NULL, 'Źródło Demo', 'PL', 0);
INSERT INTO dbo_ProductWarehouse (ProductUniqueId, ProductId, WarehouseId, LocalStock, Stock, LocalReserved, Reserved, DefaultPriceId, UnitId, PurchaseUnitId, SaleUnitId, PurchaseNetPrice, PurchaseGrossPrice, StockMinimum, StockMaximum, MinMarkUp) VALUES
 (1, 1, 1, 240, 240, 0, 0, 1, 1, 1, 1, 1.20, 1.48, 24, 600, 0),
 (2, 2, 1, 120, 120, 0, 0, 1, 1, 1, 1, 3.10, 3.81, 12, 300, 0),
 (3, 3, 1, 300, 300, 0, 0, 1, 1, 1, 1, 2.40, 2.59, 50, 800, 0),
 (4, 4, 1, 40, 40, 0, 0, 1, 1, 1, 1, 3.00, 3.15, 10, 100, 0),
 (5, 5, 1, 55.5, 55.5, 0, 0, 1, 2, 2, 2, 14.00, 15.12, 5, 100, 0),
 (6, 1, 2, 48, 48, 0, 0, 1, 1, 1, 1, 1.20, 1.48, 0, 96, 0),
 (7, 3, 2, 60, 60, 0, 0, 1, 1, 1, 1, 2.40, 2.59, 0, 120, 0),
 (8, 6, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0),
 (9, 7, 1, 100, 100, 0, 0, 1, 1, 1, 1, 8.00, 9.84, 0, 200, 0);
INSERT INTO dbo_ProductUnit (ProductUniqueId, UnitId, ConversionRate, Divisible) VALUES
 (1, 1, 1, 0), (1, 3, 6, 0), (2, 1, 1, 0), (3, 1, 1, 0), (3, 3, 20, 0), (4, 1, 1, 0), (5, 2, 1, 1), (6, 1, 1, 0), (6, 3, 6, 0), (7, 1, 1, 0), (8, 1, 1, 0), (9, 1, 1, 0);
INSERT INTO dbo_ProductPrice (ProductUniqueId, PriceId, NetPrice, GrossPrice) VALUES
 (1, 1, 2.03, 2.50), (1, 2, 1.79, 2.20), (2, 1, 5.69, 7.00), (2, 2, 4.88, 6.00), (3, 1, 4.54, 4.90), (3, 2, 3.98, 4.30),
 (4, 1, 5.24, 5.50), (4, 2, 4.76, 5.00), (5, 1, 27.78, 30.00), (5, 2, 24.07, 26.00), (6, 1, 2.03, 2.50), (6, 2, 1.79, 2.20), (7, 1, 4.54, 4.90), (7, 2, 3.98, 4.30),
 (8, 1, 50.00, 61.50), (8, 2, 40.00, 49.20), (9, 1, 8.00, 9.84), (9, 2, 8.00, 9.84);
INSERT INTO dbo_Barcode (BarcodeId, WarId, BarCode, ProductId, UnitId, DefQuantity, Description, IsDeletedByMobUser) VALUES
 (1, '1', '5900000000017', 1, 1, 1, 'Butelka 1,5 l', 0), (2, '1', '5900000000024', 2, 1, 1, 'Karton 1 l', 0), (3, '1', '5900000000031', 3, 1, 1, 'Tabliczka 100 g', 0),
 (4, '1', '5900000000048', 4, 1, 1, 'Bochenek 500 g', 0), (5, '1', '5900000000055', 5, 2, 1, 'Luzem 1 kg', 0), (6, '1', '5900000000062', 1, 3, 1, 'Zgrzewka 6 szt.', 0);
-- Woda's bundle part (Type 'T', "Komplety" when a new document's lines are done) and its related products (Type 'K', "Powiązane" in the lines' quantity dialog).
INSERT INTO dbo_ProductAssignment (ProductAssignmentId, ProductId, ProductAssignedId, Amount, MinAmount, Unit, UnitId, AmountAssignment, ConversionRate, Rounding, Type, AssOrder) VALUES
 (1, 1, 3, 1, 0, 'szt.', 1, 1, 1, 0, 'T', 1), (2, 1, 2, 1, 0, 'szt.', 1, 1, 1, 0, 'K', 2), (3, 1, 5, 1, 0, 'kg', 2, 1, 1, 0, 'K', 3);
-- Bundling (116) 3: bundles asked for on new documents; DepositSale (117) 2: 'K' assignments are related products.
INSERT INTO dbo_Parameter (ParameterId, ParameterValue) VALUES (116, '3'), (117, '2');
INSERT INTO dbo_Location (LocationId, Name, FullPath, FullPathNames, LocationTypeId, WarehouseId) VALUES
 (1, 'Regał A', '1', 'Regał A', 1, 1), (2, 'A-01', '1\2', 'Regał A\A-01', 2, 1), (3, 'A-02', '1\3', 'Regał A\A-02', 2, 1);
INSERT INTO dbo_LocationTree (LocationId, ParentLocationId) VALUES (1, NULL), (2, 1), (3, 1);
INSERT INTO dbo_LocationUnit (LocationId, LocationUnitId, ProductId, UnitId) VALUES (2, 1, 1, 1), (3, 2, NULL, 1);
INSERT INTO dbo_DocStatusExt (DocStatusExtId, Name) VALUES (1, 'Do wysłania'), (2, 'Wysłane');
-- Numbering: TradeDocument 1, WarehouseDocument 2, FinancialDocument 3, Order 4 (DocumentCategory).
INSERT INTO dbo_DocNumerationDef (DocumentCategory, DocumentType, ResourceId, Periodicity, ResourceDependency, NumerationMode, NumberTemplate) VALUES
 (1, 1, 0, 2, 0, 0, 'FV/#/@@/$$$$'), (1, 2, 0, 2, 0, 0, 'PA/#/@@/$$$$'), (1, -2, 0, 2, 0, 0, 'PRO/#/@@/$$$$'),
 (4, 3, 0, 2, 0, 0, 'ZO/#/@@/$$$$'), (4, 4, 0, 2, 0, 0, 'ZD/#/@@/$$$$'), (4, 7, 0, 2, 0, 0, 'OF/#/@@/$$$$'),
 (2, 11, 0, 2, 0, 0, 'WZ/#/@@/$$$$'), (2, 12, 0, 2, 0, 0, 'SU/#/@@/$$$$'), (2, 13, 0, 2, 0, 0, 'RW/#/@@/$$$$'),
 (2, 14, 0, 2, 0, 0, 'PW/#/@@/$$$$'), (2, 15, 0, 2, 0, 0, 'MW/#/@@/$$$$'), (2, 16, 0, 2, 0, 0, 'MP/#/@@/$$$$'),
 (2, 17, 0, 2, 0, 0, 'REM/#/@@/$$$$'), (2, 18, 0, 2, 0, 0, 'PZ/#/@@/$$$$'), (2, 19, 0, 2, 0, 0, 'RO/#/@@/$$$$'),
 (3, 21, 0, 2, 0, 0, 'KP/#/@@/$$$$'), (3, 22, 0, 2, 0, 0, 'KW/#/@@/$$$$');
INSERT INTO dbo_Parameter (ParameterId, ParameterValue) VALUES
 (3, '08:00'), (4, '30'), (5, '0'), (6, '0'), (10, '1'), (11, '2'), (12, '1'), (19, '1'), (20, '1'), (21, 'DEMO'), (28, '1'), (33, '0'), (34, '1'), (37, '1'), (38, '1'), (40, '0'), (51, '20'), (52, '20'), (53, '1'), (55, '10'), (59, '1'), (60, '0'), (61, '1'), (84, '1'), (89, '2'), (92, '40'), (96, '0'), (99, '0'), (105, '1'), (112, '1');
-- Access rights: level 0 allows every right code with every range.
WITH c(v) AS (VALUES (1),(3),(6),(11),(22),(24),(25),(26),(27),(28),(29),(30),(31),(32),(34),(35),(36),(38),(39),(40),(41),(42),(43),(44),(45),(46),(47),(1002),
  (2000),(2001),(2002),(2003),(2004),(2005),(2006),(2007),(2008),(2009),(2010),(2011),(2013),(2014),(2015),(2016),(2017),(2018),(2019)),
 r(v) AS (VALUES (1),(2),(3),(4),(5),(6))
INSERT INTO dbo_AccessDefinition (AppRightId, RightLevel, Range, Allow) SELECT c.v, 0, r.v, 1 FROM c, r;
INSERT INTO dbo_Bill (BillId, Type, CustomerId, PayerId, UserId, DocumentId, Number, IssueDate, CreateDate, PaymentDate, WorthGross, WorthPayments, Paid, CurrencySymbol, CurrencyConverter) VALUES
 (1, 1, 2, 2, 1, NULL, 'FV/101/05/2025', '2025-05-05 00:00:00.000', '2025-05-05 00:00:00.000', '2025-05-19 00:00:00.000', 1230.00, 230.00, 0, 'PLN', 1),
 (2, 1, 1, 1, 1, NULL, 'FV/102/05/2025', '2025-05-20 00:00:00.000', '2025-05-20 00:00:00.000', '2025-06-03 00:00:00.000', 246.00, 0, 0, 'PLN', 1);
INSERT INTO dbo_Document (DocumentId, Type, Status, WarehouseId, CustomerId, PayerId, UserId, Number, IssueDate, SellDate, IssuePlace, CreateDate, PriceForm, PaymentFormId, PaymentTerm, PaymentDate, Discount, WorthNet, WorthGross, WorthPayments, Paid, ContactId, RemoteDelFlag, PrintCount, NumberValue, CurrencySymbol, CurrencyConverter, CreatorUserId, FullIssueDate) VALUES
 (1, 1, 3, 1, 1, 1, 1, 'FV/1/06/2025', '2025-06-02 00:00:00.000', '2025-06-02 00:00:00.000', 'Warszawa', '2025-06-02 10:15:00.000', 1, 1, 0, '2025-06-02 00:00:00.000', 0, 29.49, 33.35, 33.35, 1, 1, 0, 0, 1, 'PLN', 1, 1, '2025-06-02 10:15:00.000'),
 (2, 3, 1, 1, 2, 2, 1, 'ZO/1/06/2025', '2025-06-02 00:00:00.000', '2025-06-02 00:00:00.000', 'Kraków', '2025-06-02 12:00:00.000', 1, 2, 14, '2025-06-16 00:00:00.000', -5, 105.66, 129.96, 0, 0, 2, 0, 0, 1, 'PLN', 1, 1, '2025-06-02 12:00:00.000'),
 (3, 11, 2, 1, 1, 1, 1, 'WZ/1/06/2025', '2025-06-03 00:00:00.000', '2025-06-03 00:00:00.000', 'Warszawa', '2025-06-03 09:30:00.000', 1, 1, 0, '2025-06-03 00:00:00.000', 0, 24.39, 30.00, 0, 0, 1, 0, 0, 1, 'PLN', 1, 1, '2025-06-03 09:30:00.000'),
 (4, 18, 2, 1, 2, 2, 1, 'PZ/1/06/2025', '2025-06-03 00:00:00.000', '2025-06-03 00:00:00.000', 'Kraków', '2025-06-03 10:00:00.000', 0, 2, 14, '2025-06-17 00:00:00.000', 0, 120.00, 129.60, 0, 0, 2, 0, 0, 1, 'PLN', 1, 1, '2025-06-03 10:00:00.000');
INSERT INTO dbo_DocumentDetail (DocumentDetailId, TradeDocumentId, DocumentPos, ProductUniqueId, WarehouseId, ProductType, StockChange, TaxCode, TaxValue, NetPrice, GrossPrice, Discount, DiscountTotal, NetPriceDiscount, GrossPriceDiscount, Quantity, Reserved, UnitId, ConversionRate, WorthNet, WorthGross, PriceType, BaseQuantity, Realised, DocumentId) VALUES
 (1, 1, 1, 1, 1, 0, 1, '23', 23, 2.03, 2.50, 0, 0, 2.03, 2.50, 6, 0, 1, 1, 12.18, 15.00, 1, 6, 0, 1),
 (2, 1, 2, 4, 1, 0, 1, '5', 5, 5.24, 5.50, 0, 0, 5.24, 5.50, 2, 0, 1, 1, 10.48, 11.00, 1, 2, 0, 1),
 (3, 1, 3, 3, 1, 0, 1, '8', 8, 4.54, 4.90, 0, 0, 4.54, 4.90, 1.5, 0, 1, 1, 6.81, 7.35, 1, 1.5, 0, 1),
 (4, 2, 1, 2, 1, 0, 1, '23', 23, 4.88, 6.00, -5, -5, 4.64, 5.70, 24, 0, 1, 1, 111.36, 136.80, 2, 24, 0, 2);
INSERT INTO dbo_DocumentDetail (DocumentDetailId, WarehouseDocumentId, DocumentPos, ProductUniqueId, WarehouseId, ProductType, StockChange, TaxCode, TaxValue, NetPrice, GrossPrice, Discount, DiscountTotal, NetPriceDiscount, GrossPriceDiscount, Quantity, Reserved, UnitId, ConversionRate, WorthNet, WorthGross, PriceType, BaseQuantity, Realised, DocumentId) VALUES
 (5, 3, 1, 1, 1, 0, 1, '23', 23, 2.03, 2.50, 0, 0, 2.03, 2.50, 12, 0, 1, 1, 24.36, 30.00, 1, 12, 0, 3),
 (6, 4, 1, 3, 1, 0, 1, '8', 8, 2.40, 2.59, 0, 0, 2.40, 2.59, 50, 0, 1, 1, 120.00, 129.50, 1, 50, 0, 4);
INSERT INTO dbo_DocumentTax (DocumentId, TaxCode, WorthNet, WorthTax, WorthGross) VALUES
 (1, '23', 12.20, 2.80, 15.00), (1, '5', 10.48, 0.52, 11.00), (1, '8', 6.81, 0.54, 7.35), (2, '23', 105.66, 24.30, 129.96),
 (3, '23', 24.39, 5.61, 30.00), (4, '8', 120.00, 9.60, 129.60);
INSERT INTO dbo_DocumentError (DocumentId, Type, DocumentDetailId, Name, Description, ErrorTypeId) VALUES
 (1, 1, 1, 'Cena poniżej ceny zakupu', 'Cena sprzedaży pozycji jest niższa od ceny zakupu w centrali.', 1),
 (1, 1, 3, 'Brak towaru', 'W magazynie centrali brakuje towaru do wydania.', 2);
INSERT INTO dbo_HistoryDoc (HistoryDocId, Type, Status, WarehouseId, CustomerId, PayerId, UserId, Number, IssueDate, Discount, WorthNet, WorthGross, CurrencySymbol, CurrencyConverter) VALUES
 (1, 1, 3, 1, 2, 2, 1, 'FV/77/05/2025', '2025-05-12 00:00:00.000', 0, 56.84, 66.50, 'PLN', 1),
 (2, 1, 3, 1, 1, 1, 1, 'FV/80/05/2025', '2025-05-20 00:00:00.000', 0, 24.36, 30.00, 'PLN', 1);
INSERT INTO dbo_WarehouseDocDetail (WarehouseDocDetailId, TradeDocumentId, ProductUniqueId, WarehouseId, TaxCode, TaxValue, NetPrice, GrossPrice, Discount, Quantity, UnitId, ConversionRate, WorthNet, WorthGross, CustomerId, TradeOperationId, IssueDate) VALUES
 (1, 1, 2, 1, '23', 23, 5.69, 7.00, 0, 6, 1, 1, 34.14, 42.00, 2, 0, '2025-05-12 00:00:00.000'),
 (2, 1, 3, 1, '8', 8, 4.54, 4.90, 0, 5, 1, 1, 22.70, 24.50, 2, 0, '2025-05-12 00:00:00.000'),
 (3, 2, 1, 1, '23', 23, 2.03, 2.50, 0, 12, 1, 1, 24.36, 30.00, 1, 0, '2025-05-20 00:00:00.000');
INSERT INTO dbo_FinancialDocument (FinDocId, Type, Status, CustomerId, PayerId, UserId, TillId, Number, IssueDate, CreateDate, Amount, Remarks, RemoteDelFlag, PrintCount, NumberValue, CurrencySymbol, CurrencyConverter, FullIssueDate) VALUES
 (1, 21, 3, 2, 2, 1, 1, 'KP/1/06/2025', '2025-06-02 00:00:00.000', '2025-06-02 11:00:00.000', 230.00, 'Wpłata częściowa', 0, 1, 1, 'PLN', 1, '2025-06-02 11:00:00.000');
INSERT INTO dbo_FinancialDocDetail (FinDocDetailId, FinDocId, BillId, DocumentId, Amount, Title, CurrencySymbol, CurrencyConverter) VALUES
 (1, 1, 1, NULL, 230.00, 'FV/101/05/2025', 'PLN', 1);
INSERT INTO dbo_Payment (PaymentId, DocumentId, DocumentNumber, CurrencySymbol, PaymentDate, Amount, Status) VALUES (1, 1, 'FV/1/06/2025', 'PLN', '2025-06-02 10:20:00.000', 3335, 1);
INSERT INTO dbo_Route (RouteId, UserId, RouteDate, Approved) VALUES (1, 1, '2025-06-02 00:00:00.000', 1), (2, 1, '2025-06-03 00:00:00.000', 0);
INSERT INTO dbo_RouteDetail (RouteId, CustomerId, HourPlan, HourBeg, HourEnd, Status, Annexed, Remarks, Mileage, RouteKindId, ContactId) VALUES
 (1, 1, '2025-06-02 09:00:00.000', '2025-06-02 09:05:00.000', '2025-06-02 09:40:00.000', 1, 0, 'Zamówienie przyjęte', 12, 1, 1),
 (1, 2, '2025-06-02 11:00:00.000', NULL, NULL, 0, 0, NULL, NULL, 1, 2),
 (2, 3, '2025-06-03 10:00:00.000', NULL, NULL, 0, 0, NULL, NULL, 1, 4),
 (2, 1, '2025-06-03 13:00:00.000', NULL, NULL, 0, 0, NULL, NULL, 2, 1);
INSERT INTO dbo_Survey (SurveyId, Name, SurveyTypeId, RequiredAfterVisit, ValidFrom, ValidTo) VALUES (1, 'Ekspozycja produktów', 1, 0, '2025-01-01 00:00:00.000', '2030-12-31 00:00:00.000');
INSERT INTO dbo_SurveyQuestion (SurveyQuestionId, SurveyId, Name, Ordinal) VALUES (1, 1, 'Czy produkty są na półce?', 1), (2, 1, 'Liczba facingów', 2), (3, 1, 'Uwagi', 3);
INSERT INTO dbo_SurveyAnswer (SurveyAnswerId, SurveyQuestionId, SurveyAnswerTypeId, Name, DefaultValue, Ordinal) VALUES
 (1, 1, 2, 'Tak/Nie', NULL, 1), (2, 2, 1, 'Liczba', '0', 1), (3, 3, 0, 'Tekst', NULL, 1);
INSERT INTO dbo_SurveyAssignment (SurveyId, AppCardId, SourceId) VALUES (1, 2, 1), (1, 2, 2), (1, 2, 3);
INSERT INTO dbo_Report (ReportId, Name, NameValue1, NameValue2, TypeValue1, TypeValue2) VALUES (1, 'Sprzedaż w miesiącu', 'Wartość netto', 'Wartość brutto', 2, 2);
INSERT INTO dbo_ReportValues (ReportId, ResourceId, Name, Value1, Value2) VALUES (1, 1, 'Sklep Pod Lipą', 1520.40, 1870.09), (1, 2, 'Hurtownia Zefir', 8230.00, 10122.90), (1, 3, 'Kiosk Anna', 310.50, 381.92);
INSERT INTO dbo_TargetProfile (TargetProfileId, Name) VALUES (1, 'Handlowiec');
INSERT INTO dbo_TargetAlgorithm (TargetAlgorithmId, Name) VALUES (1, 'Wartość sprzedaży');
INSERT INTO dbo_TargetTemplate (TargetTemplateId, Name, TargetAlgorithmId, TargetProfileId) VALUES (1, 'Sprzedaż miesięczna', 1, 1);
INSERT INTO dbo_Target (TargetId, TargetTemplateId, Name, Description, DateFrom, DateTo, TargetValue, CurrentValue, CurrentValueInPercent, TimeInPercent, CurrentTimeInPercent, TargetStatus) VALUES
 (1, 1, 'Sprzedaż czerwiec', 'Sprzedaż netto w czerwcu', '2025-06-01 00:00:00.000', '2025-06-30 00:00:00.000', 20000, 10060.90, 50.3, 7, 7, 1);
INSERT INTO dbo_Message (MessageId, MessageDate, MessageBody, Status) VALUES (1, '2025-06-02 08:00:00.000', 'Witamy w wersji demonstracyjnej. Dane są przykładowe.', 0);
INSERT INTO dbo_Version (VersionId, VersionName) VALUES (1, 'Wersja 9.20.0');
-- AI remarks service: the key the server hands out (AIManager reads row 1) and the prompt for customer orders (document type 3).
INSERT INTO dbo_AIServiceDictionary (AIServiceDictionaryId, Name, ApiKey) VALUES (1, 'OpenAI', 'demo-klucz-api');
INSERT INTO dbo_AIRemarksParam (AIRemarksParamId, Name, IsTranslationActive, IsActive, SkipEmptyRemarks, DocumentTypeId, AddTask, AddField1) VALUES (1, 'Zamówienia od odbiorców', 0, 1, 1, 3, 'Popraw literówki.', 0);
