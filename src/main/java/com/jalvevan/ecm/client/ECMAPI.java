/*
 * Declares the operations of a client for a remote document store: create, replace, delete and
 * fetch single documents by id, plus a family of searches that each return an array of matching
 * documents. Every search takes a category, an origin and a start and end corporate copy date, and
 * most add one or two key values such as a store number or dealer name. All methods report failure
 * through ECMException, which may carry a status code. Single-document results come back as the
 * Document model, not as raw JSON.
 */
package com.jalvevan.ecm.client;

import com.jalvevan.ecm.client.exceptions.ECMException;
import com.jalvevan.ecm.client.model.Document;

import java.util.Date;

public interface ECMAPI {

	public Document uploadDocument(Document doc) throws ECMException;

	public Document updateDocument(Document doc) throws ECMException;

	public void deleteDocument(String id) throws ECMException;

	/**
	 * Both this method and downloadDocument take an id and return a Document. The model keeps
	 * metadata in its fields map and content in a separate byte array, so a result can carry
	 * either or both.
	 */
	public Document downloadDocumentMetaData(String id) throws ECMException;
	
	public Document downloadDocument(String id) throws ECMException;

	/**
	 * Combines two keys, order number and store number, with the corporate copy date range that
	 * every search shares.
	 */
	public Document[] searchOrderNumberAndStoreNumber(String category, String origin, Integer orderNumber,
			Integer storeNumber, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException;

	public Document[] searchDMSImageIdAndStoreNumber(String category, String origin, Integer dmsImageId,
			Integer storeNumber, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException;

	public Document[] searchPrimaryCustomerIdAndStoreNumber(String category, String origin, Integer primaryCustomerId,
			Integer storeNumber, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException;

	public Document[] searchVehicleIdentificationNumber(String category, String origin, String vehicleIdentificationNumber,
			Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException;

	public Document[] searchStockNumber(String category, String origin, Integer stockNumber,
			Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException;

	public Document[] searchId(String category, String origin, String id, Date startCorpCopyDate,
			Date endCorpCopyDate) throws ECMException;

	/**
	 * The only search with no key beyond category and origin; the corporate copy date range alone
	 * bounds the results.
	 */
	public Document[] searchCorpCopyDate(String category, String origin, Date startCorpCopyDate, Date endCorpCopyDate)
			throws ECMException;

	public Document[] searchInvoiceNumber(String category, String origin, String invoiceNumber, Date startCorpCopyDate,
			Date endCorpCopyDate) throws ECMException;

	public Document[] searchPoNumber(String category, String origin, Integer poNumber, Date startCorpCopyDate,
			Date endCorpCopyDate) throws ECMException;

	public Document[] searchStoreNumber(String category, String origin, Integer storeNumber, Date startCorpCopyDate,
			Date endCorpCopyDate) throws ECMException;

	public Document[] searchDealerId(String category, String origin, String dealerId, Date startCorpCopyDate,
			Date endCorpCopyDate) throws ECMException;

	public Document[] searchDealerIdentifier(String category, String origin, String dealerIdentifier,
			Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException;

	public Document[] searchDealerName(String category, String origin, String dealerName, Date startCorpCopyDate,
			Date endCorpCopyDate) throws ECMException;

	public Document[] searchRepresentativeName(String category, String origin, String representativeName,
			Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException;

	public Document[] searchRepresentativeNameAndDocumentType(String category, String origin, String representativeName,
			String documentType, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException;

	public Document[] searchDocumentType(String category, String origin, String documentType, Date startCorpCopyDate,
			Date endCorpCopyDate) throws ECMException;

	public Document[] searchPrimaryCustomerId(String category, String origin, Integer primaryCustomerId,
			Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException;

	public Document[] searchLoanNumber(String category, String origin, String loanNumber, Date startCorpCopyDate,
			Date endCorpCopyDate) throws ECMException;

	/**
	 * Takes two date ranges, the expiration dates to match and the shared corporate copy dates,
	 * giving four bounds in all.
	 */
	public Document[] searchExpirationDate(String category, String origin, Date startExpirationDate,
			Date endExpirationDate, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException;

	/**
	 * Pairs a loan number with a statement date range, plus the shared corporate copy date range.
	 */
	public Document[] searchLoanNumberAndStatementDate(String category, String origin, String loanNumber,
			Date startStatementDate, Date endStatementDate, Date startCorpCopyDate, Date endCorpCopyDate)
					throws ECMException;
}
