/*
 * Declares the HTTP endpoints the app calls, as a Retrofit interface in which each method
 * describes one request and returns an unexecuted Call holding the raw response body. Every path
 * starts with a slash, a shared version prefix and a fixed app=true query, so Retrofit resolves it
 * against the host of the configured base URL and appends any @Query values after app=true with an
 * ampersand. Most methods pass the session token in an AUTH header, some send an app_name header,
 * and a few send no header at all. No response is parsed here: callers execute or enqueue each
 * Call, then read, parse and close its ResponseBody, and a Call runs only once unless cloned.
 */
package com.brirotro.edu.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation at runtime from these annotations. Several server paths are
 * reached through more than one method that differ only in the query keys or parts they send. The
 * query, path and part names come from the annotation values, never from the Java parameter names.
 * A null String header, query or part value is left out of the request, while a null path value or
 * body makes Retrofit throw when the call is invoked.
 */
public interface ApiService {

    /**
     * All three query values are Strings, so a null homework_id, role or page drops that key
     * instead of sending it empty. Example: ids "5", role "r" and page "1" give
     * …/homeworkseenuserreportsapp?app=true&homework_id=5&role=r&page=1.
     */
    @GET("/V2.16.1/homeworkseenuserreportsapp?app=true")
    Call<ResponseBody> getHomeworkSeenReport(@Header(value = "AUTH") String AUTH, @Query("homework_id") String work_id, @Query("role") String role, @Query("page") String page);

    /**
     * The caller's RequestBody is sent unchanged, with whatever media type it was built with.
     * Passing a null body makes Retrofit throw when the method is called, before anything goes
     * out.
     */
    @POST("/V2.16.1/reply?app=true")
    Call<ResponseBody> postReply(@Header(value = "AUTH") String AUTH, @Body RequestBody body);

    /**
     * Only the token is passed; the fixed app=true is the whole query string.
     */
    @GET("/V2.16.1/getInterstitialAd?app=true")
    Call<ResponseBody> getInterstitialAd(@Header(value = "AUTH") String AUTH);

    /**
     * Any String filter left null is dropped from the URL, but page_no is a primitive int and is
     * always sent. The parameter forAnnouncement fills the query key "for", which cannot be a Java
     * parameter name because it is a keyword.
     */
    @GET("/V2.16.1/getannouncementsearchad?app=true")
    Call<ResponseBody> getAnnouncementSearchAd(@Header(value = "AUTH") String AUTH, @Query("title") String title, @Query("start_date") String startDate,
                                               @Query("end_date") String endDate, @Query("created_by") String createdBy, @Query("for") String forAnnouncement, @Query("page_no") int page_no);

    /**
     * The notification id travels as a query value on a GET, so a null id leaves app=true as the
     * only query.
     */
    @GET("/V2.16.1/notificationRead?app=true")
    Call<ResponseBody> notificationRead(@Header(value = "AUTH") String AUTH, @Query("id") String id);

    /**
     * Despite the getter-style name, this issues a POST with a caller-built body. The parameter
     * called token fills the same AUTH header that AUTH fills elsewhere.
     */
    @POST("/V2.16.1/isAgree?app=true")
    Call<ResponseBody> getIsAgree(@Header("AUTH") String token, @Body RequestBody body);

    /**
     * The search criteria go in the POST body rather than the query string, so none of them appear
     * in the URL.
     */
    @POST("/V2.16.1/usersearch?app=true")
    Call<ResponseBody> searchUser(@Header("AUTH") String AUTH, @Body RequestBody body);

    /**
     * This shares the attendances path with getAttendanceTwo, which sends only an id. The two
     * requests differ only in their query keys.
     */
    @GET("/V2.16.1/attendances?app=true")
    Call<ResponseBody> getAttendanceFromAttendanceDateAndStudentId(@Header("AUTH") String AUTH, @Query("student_id") String studentId, @Query("attendance_date") String attendanceDate);

    @POST("/V2.16.1/getAnnouncmentFacultyList?app=true")
    Call<ResponseBody> getAnnouncmentFacultyList(@Header("AUTH") String AUTH);

    /**
     * Returns whatever the suggestions path sends without filters. getSuggestionsSingle uses the
     * same path with an extra id query, and postSuggestion POSTs to it.
     */
    @GET("/V2.16.1/suggestions?app=true")
    Call<ResponseBody> getSuggestions(@Header("AUTH") String AUTH);

    /**
     * The int album id is turned into text and written into the path, so 12 yields
     * …/category/12?app=true. updateAlbum uses the same URL with PUT and a body.
     */
    @DELETE("/V2.16.1/category/{albumID}?app=true")
    Call<ResponseBody> deleteAlbum(@Header("AUTH") String AUTH, @Path("albumID") int albumID);

    /**
     * The apply-or-cancel choice and the target travel in the body; the URL stays fixed.
     */
    @POST("/V2.16.1/applyOrCancelJobApplicationApi?app=true")
    Call<ResponseBody> getApplyOrCancelApi(@Header("AUTH") String AUTH, @Body RequestBody body);

    /**
     * Both values are primitive ints and are always sent. Example: quiz 7, page 2 gives
     * …/getQuizScore?app=true&quiz_id=7&page_no=2.
     */
    @GET("/V2.16.1/getQuizScore?app=true")
    Call<ResponseBody> getQuizScore(@Header("AUTH") String AUTH, @Query("quiz_id") int quizId, @Query("page_no") int page);

    /**
     * Same URL as deleteAlbum; the album id comes from the path and the new values from the body.
     */
    @PUT("/V2.16.1/category/{albumID}?app=true")
    Call<ResponseBody> updateAlbum(@Header("AUTH") String AUTH, @Path("albumID") int albumID, @Body RequestBody body);

    /**
     * The login request still declares an AUTH header; a null token leaves the header out rather
     * than sending it empty.
     */
    @POST("/V2.16.1/login?app=true")
    Call<ResponseBody> getLoggedIn(@Header("AUTH") String AUTH, @Body RequestBody body);

    /**
     * Filters go in the body while paging stays in the URL, so page 3 appends &page_no=3 after
     * app=true.
     */
    @POST("/V2.16.1/getAssignmentListAPI?app=true")
    Call<ResponseBody> getAllAssignment(@Header("AUTH") String AUTH, @Body RequestBody body, @Query("page_no") int page);

    /**
     * Each named RequestBody becomes a form-data part named after its annotation. The last
     * parameter is an already built MultipartBody.Part, so the caller sets its own field name and
     * filename. Null parts, the file included, are skipped, so the form can go out without a file.
     */
    @Multipart
    @POST("/V2.16.1/editprofile?app=true")
    Call<ResponseBody> editProfile(@Header(value = "AUTH") String AUTH,
                                   @Part("user_id") RequestBody userId,
                                   @Part("phone_no") RequestBody phoneNo,
                                   @Part("email") RequestBody email,
                                   @Part("address_line_1") RequestBody address_line_1,
                                   @Part MultipartBody.Part file
    );

    /**
     * Same applyleave form as updateLeave plus a student_id part. Because null parts are skipped,
     * passing a null studentId here produces the same request as updateLeave.
     */
    @Multipart
    @POST("/V2.16.1/applyleave?app=true")
    Call<ResponseBody> updateLeaveWithStudentId(@Header("AUTH") String AUTH,
                                                @Part("user_id") RequestBody userId,
                                                @Part("start_date") RequestBody startDate,
                                                @Part("end_date") RequestBody endDate,
                                                @Part("reason") RequestBody reason,
                                                @Part("comment") RequestBody comment,
                                                @Part("student_id") RequestBody studentId,
                                                @Part MultipartBody.Part file);

    /**
     * Sends the leave form without student_id; the file part may be null and is then left out.
     */
    @Multipart
    @POST("/V2.16.1/applyleave?app=true")
    Call<ResponseBody> updateLeave(@Header("AUTH") String AUTH,
                                   @Part("user_id") RequestBody userId,
                                   @Part("start_date") RequestBody startDate,
                                   @Part("end_date") RequestBody endDate,
                                   @Part("reason") RequestBody reason,
                                   @Part("comment") RequestBody comment,
                                   @Part MultipartBody.Part file);

    /**
     * Adds a static Transfer-Encoding: chunked header to the multipart upload and sends an
     * upload_type part that updateFile lacks. Both methods post to uploadfile, and the order of
     * the three annotations makes no difference to Retrofit.
     */
    @Headers("Transfer-Encoding: chunked")
    @POST("/V2.16.1/uploadfile?app=true")
    @Multipart
    Call<ResponseBody> postChatDetails(@Header("AUTH") String AUTH,
                                       @Part("upload_type") RequestBody uploadType,
                                       @Part MultipartBody.Part file);

    /**
     * Sends only the prebuilt file part to uploadfile, with no upload_type field.
     */
    @Multipart
    @POST("/V2.16.1/uploadfile?app=true")
    Call<ResponseBody> updateFile(@Header("AUTH") String AUTH,
                                  @Part MultipartBody.Part file);

    /**
     * The value passed as holidayId fills the {leaveID} segment, and isapprove carries an int flag
     * that is always present. Path values are URL-encoded, so an id containing a slash is sent as
     * %2F rather than splitting the path.
     */
    @PUT("/V2.16.1/approveleave/{leaveID}?app=true")
    Call<ResponseBody> approveLeave(@Header("AUTH") String AUTH, @Path("leaveID") String holidayId, @Query("isapprove") int update);

    /**
     * Month and year are primitive ints sent as decimal text. No range check happens here; any int
     * given reaches the server unchanged.
     */
    @GET("/V2.16.1/getDailyAttendance?app=true")
    Call<ResponseBody> getSchoolCount(@Header("AUTH") String AUTH, @Query("user_id") String user_id, @Query("month") int month, @Query("year") int year);

    /**
     * The announcement id fills the path segment and the updated fields go in the PUT body.
     */
    @PUT("/V2.16.1/announcements/{announcement_id}?app=true")
    Call<ResponseBody> updateAnnouncement(@Header("AUTH") String AUTH, @Path("announcement_id") String announcement_id, @Body RequestBody body);

    /**
     * The examinations path is shared with getExamList, getAllExaminations and getExamswithId,
     * which differ only in their query keys. A null division here gives the same URL as
     * getExamList.
     */
    @GET("/V2.16.1/examinations?app=true")
    Call<ResponseBody> getAllExam(@Header("AUTH") String AUTH, @Query("standard") String standard, @Query("division") String division);

    /**
     * All three filters are optional Strings; any null one is omitted from the query.
     */
    @GET("/V2.16.1/result?app=true")
    Call<ResponseBody> getResultList(@Header("AUTH") String AUTH, @Query("user_id") String user_id, @Query("user_type") String user_type, @Query("id") String id);

    /**
     * getattendanceListwithId calls the same listRollno path without period_id. A null period_id
     * here therefore yields the identical request.
     */
    @GET("/V2.16.1/listRollno?app=true")
    Call<ResponseBody> getRollNoList(@Header("AUTH") String AUTH, @Query("division") String division, @Query("standard") String standard, @Query("attendance_date") String attendance_date, @Query("period_id") String period_id);

    /**
     * The user id goes into the path and the body carries the data sent to pushNotificationId. A
     * null userId throws when the call is created.
     */
    @PUT("/V2.16.1/pushNotificationId/{user_id}?app=true")
    Call<ResponseBody> subscribeFCM(@Header("AUTH") String AUTH, @Path("user_id") String userId, @Body RequestBody body);

    /**
     * The boolean is sent as the text true or false. getRouteDetailStudent reaches the same path
     * with no is_pickup key at all.
     */
    @GET("/V2.16.1/routedetailsforstudent/{userID}?app=true")
    Call<ResponseBody> getRouteDetailsForStudent(@Header("AUTH") String AUTH, @Path("userID") String userID, @Query("is_pickup") boolean is_pickup);

    /**
     * Retrofit rejects a null path value, so a null holidayId fails when the Call is created, not
     * on the network.
     */
    @DELETE("/V2.16.1/holidays/{holiday_id}?app=true")
    Call<ResponseBody> deleteHoliday(@Header("AUTH") String AUTH, @Path("holiday_id") String holidayId);


    /**
     * Subject and description are form-data parts; the file part may be null and is then left out.
     */
    @Multipart
    @POST("/V2.16.1/feedback?app=true")
    Call<ResponseBody> postFeedback(@Header("AUTH") String AUTH,
                                    @Part("subject") RequestBody subject,
                                    @Part("description") RequestBody description,
                                    @Part MultipartBody.Part file
    );

    /**
     * listSubTopics posts to the same subtopic path but adds a page_no query.
     */
    @POST("/V2.16.1/subtopic?app=true")
    Call<ResponseBody> createSubtopic(@Header("AUTH") String AUTH, @Body RequestBody body);

    /**
     * Sends an app_name header instead of AUTH, so no session token travels with this request.
     */
    @POST("/V2.16.1/studentprospectspaymentapi?app=true")
    Call<ResponseBody> updateStudentPaymentStatus(@Header(value = "app_name") String app_name, @Body RequestBody body);

    @POST("/V2.16.1/leaveapplyapi?app=true")
    Call<ResponseBody> postLeaveDetails(@Header("AUTH") String AUTH, @Body RequestBody body);

    @POST("/V2.16.1/holidays?app=true")
    Call<ResponseBody> createHoliday(@Header("AUTH") String AUTH, @Body RequestBody body);

    /**
     * Deletion here is a POST whose body names what to remove. By contrast, deleteAlbum,
     * deleteHoliday, deleteQuiz and deleteHomework use DELETE with the id in the path.
     */
    @POST("/V2.16.1/deleteAnnouncementsAPI?app=true")
    Call<ResponseBody> deleteAnnouncementsApi(@Header("AUTH") String AUTH, @Body RequestBody body);

    @POST("/V2.16.1/leavedetailstatusapi?app=true")
    Call<ResponseBody> getLeaveDetails(@Header("AUTH") String AUTH, @Body RequestBody body);

    @POST("/V2.16.1/savequizinfo?app=true")
    Call<ResponseBody> saveQuizInfo(@Header(value = "AUTH") String AUTH,
                                    @Body RequestBody body
    );

    @POST("/V2.16.1/updateQuizClass?app=true")
    Call<ResponseBody> updateQuizClass(@Header(value = "AUTH") String AUTH,
                                       @Body RequestBody body
    );

    /**
     * Builds the same POST to the notification path as postNotification; only the method name
     * differs.
     */
    @POST("/V2.16.1/notification?app=true")
    Call<ResponseBody> getFirebaseResponse(@Header(value = "AUTH") String AUTH, @Body RequestBody body);

    /**
     * getQuestions posts to questionAPI as well, adding a page_no query.
     */
    @POST("/V2.16.1/questionAPI?app=true")
    Call<ResponseBody> saveQuestion(@Header(value = "AUTH") String AUTH,
                                    @Body RequestBody body
    );

    @POST("/V2.16.1/getAttendanceCountMonthWise?app=true")
    Call<ResponseBody> getMonthWiseAttendance(@Header(value = "AUTH") String AUTH,
                                              @Body RequestBody body
    );

    @POST("/V2.16.1/getAssignmentSubjectList?app=true")
    Call<ResponseBody> getSubjectListForAssignment(@Header(value = "AUTH") String AUTH,
                                                   @Body RequestBody body
    );

    @POST("/V2.16.1/getScheduleFacultyList?app=true")
    Call<ResponseBody> getScheduleFacultyList(@Header(value = "AUTH") String AUTH,
                                              @Body RequestBody body
    );

    @POST("/V2.16.1/getScheduleSubjectList?app=true")
    Call<ResponseBody> getScheduleSubjectList(@Header(value = "AUTH") String AUTH,
                                              @Body RequestBody body
    );

    @POST("/V2.16.1/ddType?app=true")
    Call<ResponseBody> getDdType(@Header(value = "AUTH") String AUTH,
                                 @Body RequestBody body
    );

    @POST("/V2.16.1/quesforapp?app=true")
    Call<ResponseBody> getQuesForApp(@Header(value = "AUTH") String AUTH,
                                     @Body RequestBody body
    );

    /**
     * Carries no AUTH or app_name header; the body is the whole input.
     */
    @POST("/V2.16.1/smslogin?app=true")
    Call<ResponseBody> getSmsSignIn(@Body RequestBody requestBody
    );

    @POST("/V2.16.1/quizScoreStatus?app=true")
    Call<ResponseBody> quizScoreStatus(@Header(value = "AUTH") String AUTH,
                                       @Body RequestBody body
    );

    /**
     * ddChat is posted to by this method, getDdChat and getDdChatQuery, which all build identical
     * requests.
     */
    @POST("/V2.16.1/ddChat?app=true")
    Call<ResponseBody> sendMessageGroup(@Header(value = "AUTH") String AUTH,
                                        @Body RequestBody body
    );

    @POST("/V2.16.1/studentFeedback?app=true")
    Call<ResponseBody> sendFeedback(@Header(value = "AUTH") String AUTH,
                                    @Body RequestBody body
    );

    @POST("/V2.16.1/galleryimage?app=true")
    Call<ResponseBody> getImageGalary(@Header(value = "AUTH") String AUTH,
                                      @Body RequestBody body
    );

    /**
     * The route id is URL-encoded into the path and must not be null.
     */
    @GET("/V2.16.1/getroutestatus/{routeID}?app=true")
    Call<ResponseBody> getBusStatus(@Header("AUTH") String AUTH, @Path("routeID") String routeID);

    @POST("/V2.16.1/ddChat?app=true")
    Call<ResponseBody> getDdChat(@Header(value = "AUTH") String AUTH,
                                 @Body RequestBody body
    );

    @POST("/V2.16.1/studentFeedback?app=true")
    Call<ResponseBody> postStudentFeedback(@Header(value = "AUTH") String AUTH,
                                           @Body RequestBody body
    );

    @PUT("/V2.16.1/todo/{id}?app=true")
    Call<ResponseBody> updateTodo(@Header("AUTH") String AUTH, @Path("id") String parentId, @Body RequestBody body);

    /**
     * The parameter createType supplies the standard query key. Only the annotation name reaches
     * the URL.
     */
    @GET("/V2.16.1/attendanceDivision?app=true")
    Call<ResponseBody> getAttendanceDivision(@Header(value = "AUTH") String TOKEN,
                                             @Query("standard") String createType);

    @PUT("/V2.16.1/updatetodostatus?app=true")
    Call<ResponseBody> updateTodoStatus(@Header("AUTH") String TOKEN, @Body RequestBody body);

    @GET("/V2.16.1/standards?app=true")
    Call<ResponseBody> getStandards(@Header("AUTH") String AUTH);


    @GET("/V2.16.1/getCompanyDetailsStudentApi?app=true")
    Call<ResponseBody> getCompanyDetails(@Header(value = "AUTH") String TOKEN, @Query("id") String id);

    @GET("/V2.16.1/getStaffCompanyApi?app=true")
    Call<ResponseBody> getStaffCompanyApi(@Header(value = "AUTH") String auth);

    /**
     * The create_type argument fills the id query key.
     */
    @GET("/V2.16.1/getStaffCompanyDetailsApi?app=true")
    Call<ResponseBody> getStaffCompanyDetails(@Header(value = "AUTH") String TOKEN, @Query("id") String create_type);

    /**
     * Identical request to postStaffLeave: same path, header and body.
     */
    @POST("/V2.16.1/staffleave?app=true")
    Call<ResponseBody> getPostStaffLeave(@Header(value = "AUTH") String TOKEN, @Body RequestBody body);

    @GET("/V2.16.1/getCompanyStudentApi?app=true")
    Call<ResponseBody> getCompanyStudentApi(@Header(value = "AUTH") String Auth);

    /**
     * Adds an id query to the suggestions path; a null id gives the same request as
     * getSuggestions.
     */
    @GET("/V2.16.1/suggestions?app=true")
    Call<ResponseBody> getSuggestionsSingle(@Header(value = "AUTH") String Auth, @Query("id") String id);

    /**
     * getLeaveListing uses this path with standard and division. With both null it matches this
     * request.
     */
    @GET("/V2.16.1/leavelistingapp?app=true")
    Call<ResponseBody> getApplyLeave(@Header(value = "AUTH") String TOKEN);

    @POST("/V2.16.1/staffleave?app=true")
    Call<ResponseBody> postStaffLeave(@Header(value = "AUTH") String Token, @Body RequestBody body);


    /**
     * A PUT with no declared body, so Retrofit sends an empty one; the leave id in the path is the
     * only input besides the token.
     */
    @PUT("/V2.16.1/cancelleave/{leaveID}?app=true")
    Call<ResponseBody> cancelLeave(@Header("AUTH") String AUTH, @Path("leaveID") String leaveID);

    @GET("/V2.16.1/getstudentfeesstructureapi/{user_id}?app=true")
    Call<ResponseBody> getFeeStructureList(@Header("AUTH") String AUTH, @Path("user_id") String user_id);

    /**
     * Shares its URL shape with getFeeStructureList and differs only in the path name; both need a
     * non-null user_id.
     */
    @GET("/V2.16.1/getstudentfeesinstallmentsapi/{user_id}?app=true")
    Call<ResponseBody> getFeeStructureInstallment(@Header("AUTH") String AUTH, @Path("user_id") String user_id);

    @POST("/V2.16.1/updatepaiddata?app=true")
    Call<ResponseBody> postPaymentTransactionData(@Header("AUTH") String AUTH, @Body RequestBody body);

    /**
     * Same header and body shape as postPaymentTransactionData but posts to
     * updatetransactionstatus.
     */
    @POST("/V2.16.1/updatetransactionstatus?app=true")
    Call<ResponseBody> postPaymentTransactionForFailedTransaction(@Header("AUTH") String AUTH, @Body RequestBody body);

    @GET("/V2.16.1/gettotalpaymentapi?app=true")
    Call<ResponseBody> getUserPaymentList(@Header("AUTH") String AUTH);

    @POST("/V2.16.1/studentduedatemissreport?app=true")
    Call<ResponseBody> postStudentDueDateMissReport(@Header("AUTH") String AUTH, @Body RequestBody body);

    /**
     * A second examinations variant that sends only standard.
     */
    @GET("/V2.16.1/examinations?app=true")
    Call<ResponseBody> getExamList(@Header("AUTH") String AUTH, @Query("standard") String standard);

    @POST("/V2.16.1/attendance?app=true")
    Call<ResponseBody> postAttendanceDetails(@Header("AUTH") String AUTH, @Body RequestBody body);

    @POST("/V2.16.1/createcategory?app=true")
    Call<ResponseBody> createAlbum(@Header("AUTH") String AUTH, @Body RequestBody body);

    @POST("/V2.16.1/scheduleAction?app=true")
    Call<ResponseBody> performScheduleAction(@Header(value = "AUTH") String AUTH,
                                             @Body RequestBody body
    );

    /**
     * Like getSmsSignIn and callNewLoginApi, this sends no header, only the body.
     */
    @POST("/V2.16.1/smslogincode?app=true")
    Call<ResponseBody> getSmsLoginCode(@Body RequestBody body);

    @POST("/V2.16.1/notification?app=true")
    Call<ResponseBody> postNotification(@Header(value = "AUTH") String AUTH,
                                        @Body RequestBody body
    );


    @POST("/V2.16.1/getSyllabusSubjectList?app=true")
    Call<ResponseBody> getSyllabusSubjectList(@Header(value = "AUTH") String AUTH,
                                              @Body RequestBody body
    );

    @POST("/V2.16.1/getSyllabusFacultyList?app=true")
    Call<ResponseBody> getSyllabusFacultyList(@Header(value = "AUTH") String AUTH,
                                              @Body RequestBody body
    );

    @POST("/V2.16.1/syllabusAPI?app=true")
    Call<ResponseBody> saveSyllabus(@Header(value = "AUTH") String AUTH,
                                    @Body RequestBody body
    );

    @POST("/V2.16.1/updateStatus?app=true")
    Call<ResponseBody> performAttendanceAction(@Header(value = "AUTH") String AUTH,
                                               @Body RequestBody body
    );

    @POST("/V2.16.1/ddChat?app=true")
    Call<ResponseBody> getDdChatQuery(@Header(value = "AUTH") String AUTH,
                                      @Body RequestBody body
    );

    @POST("/V2.16.1/getSyllabusSubjectList?app=true")
    Call<ResponseBody> getSyllabusSubjectListAction(@Header(value = "AUTH") String AUTH,
                                                    @Body RequestBody body
    );

    @POST("/V2.16.1/getSyllabusFacultyList?app=true")
    Call<ResponseBody> getSyllabusFacultyListAction(@Header(value = "AUTH") String AUTH,
                                                    @Body RequestBody body
    );

    @POST("/V2.16.1/topicAPI?app=true")
    Call<ResponseBody> callApiOnTopicAdd(@Header(value = "AUTH") String AUTH,
                                         @Body RequestBody body
    );

    @POST("/V2.16.1/smsloginnewcode?app=true")
    Call<ResponseBody> callNewLoginApi(@Body RequestBody body
    );

    /**
     * The version code is passed as a String query, so a null value drops the key.
     */
    @GET("/V2.16.1/getschoolinfo?app=true")
    Call<ResponseBody> getOnSchoolInfo(@Header(value = "AUTH") String AUTH, @Query("android_version_code") String android_version_code);

    /**
     * Uses the app_name header with a staging flag that is always sent as true or false, plus a
     * body.
     */
    @POST("/V2.16.1/studentprospectsapi?app=true")
    Call<ResponseBody> postStudentProspectsApi(@Header(value = "app_name") String app_name, @Query("staging") boolean staging, @Body RequestBody body);

    @POST("/V2.16.1/getAssignmentFacultyList?app=true")
    Call<ResponseBody> getAssignmentFacultyList(@Header(value = "AUTH") String AUTH,
                                                @Body RequestBody body
    );


    /**
     * Body for filters, page_no in the URL; page_no cannot be omitted because it is an int.
     */
    @POST("/V2.16.1/getSyllabusDetailsListAPI?app=true")
    Call<ResponseBody> postSyllabusDetailsListApis(@Header("AUTH") String AUTH,
                                                   @Body RequestBody body,
                                                   @Query("page_no") int page_no
    );

    @POST("/V2.16.1/updatepickuppointid?app=true")
    Call<ResponseBody> performRouteAction(@Header(value = "AUTH") String AUTH, @Body RequestBody body);

    @POST("/V2.16.1/getPeriodList?app=true")
    Call<ResponseBody> getPeriodList(@Header(value = "AUTH") String AUTH,
                                     @Body RequestBody body
    );

    /**
     * createType fills standard and createStandard fills division; null Strings drop their keys.
     */
    @GET("/V2.16.1/periodInfo?app=true")
    Call<ResponseBody> getPeriodInfo(@Header(value = "AUTH") String AUTH, @Query("standard") String createType, @Query("division") String createStandard, @Query("date") String date);

    /**
     * page is a String here, unlike the int page_no elsewhere, so it can be left out by passing
     * null.
     */
    @GET("/V2.16.1/announcementsseenuserreportsapp?app=true")
    Call<ResponseBody> onGetAnnouncementReport(@Header("AUTH") String AUTH, @Query("announcement_id") String id, @Query("role") String role, @Query("page") String page
    );

    @POST("/V2.16.1/announcementsingle?app=true")
    Call<ResponseBody> onGetAnnouncementSingle(@Header("AUTH") String TOKEN, @Body RequestBody body);

    /**
     * The int passed as user_id fills the parent_id key and is always present.
     */
    @GET("/V2.16.1/category?app=true")
    Call<ResponseBody> getCategory(@Header(value = "AUTH") String TOKEN, @Query("parent_id") int user_id);

    /**
     * Both path segments come from the caller, so the caller picks the resource. Example: userType
     * "a", userId "42" gives …/a/42?app=true. Either one null throws.
     */
    @GET("/V2.16.1/{user_type}/{user_id}?app=true")
    Call<ResponseBody> onGetUser(@Header(value = "AUTH") String TOKEN, @Path("user_type") String userType, @Path("user_id") String userId);

    /**
     * Sends no header. The argument named app_name fills the android_version_code query key.
     */
    @GET("/V2.16.1/checkandroidversion?app=true")
    Call<ResponseBody> checkAndroidVersion(@Query("android_version_code") String app_name);

    @GET("/V2.16.1/holidays?app=true")
    Call<ResponseBody> getHolidays(@Header("AUTH") String AUTH);

    @POST("/V2.16.1/questionAPI?app=true")
    Call<ResponseBody> getQuestions(@Header(value = "AUTH") String AUTH, @Body RequestBody body, @Query("page_no") int page_no);


    @GET("/V2.16.1/routedetails/{routeID}?app=true")
    Call<ResponseBody> getRouteDetails(@Header("AUTH") String AUTH, @Path("routeID") String routeID);

    /**
     * The int named create_type fills page_no and is always sent.
     */
    @GET("/V2.16.1/examinations?app=true")
    Call<ResponseBody> getAllExaminations(@Header("AUTH") String TOKEN, @Query("page_no") int create_type);

    /**
     * studentsearch is reached by eight methods here, each sending a different set of query keys.
     * This one and getStudentSearchByUserId both send only user_id.
     */
    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> getStudentSearch(@Header("AUTH") String TOKEN, @Query("user_id") String userId);

    /**
     * Posts without any header; the body alone carries the data.
     */
    @POST("/V2.16.1/saveQuizUserData?app=true")
    Call<ResponseBody> saveQuizUserData(@Body RequestBody body);

    @GET("/V2.16.1/getdifficulty?app=true")
    Call<ResponseBody> getDifficulty(@Header(value = "AUTH") String TOKEN);

    @POST("/V2.16.1/announcements?app=true")
    Call<ResponseBody> postAnnouncements(@Header(value = "AUTH") String TOKEN, @Body RequestBody body);

    /**
     * The parameter named file is the request body, not a multipart part. onContentDetailsSubmit
     * builds the same request.
     */
    @POST("/V2.16.1/contentdetails?app=true")
    Call<ResponseBody> postContentDetails(@Header(value = "AUTH") String TOKEN, @Body RequestBody file, @Query("page_no") int page_no);

    @PUT("/V2.16.1/holidays/{holiday_id}?app=true")
    Call<ResponseBody> updateHoliday(@Header("AUTH") String AUTH, @Path("holiday_id") String holiday_id, @Body RequestBody requestBody);

    /**
     * Multipart post to ddMessageAdd, as uploadPic does, but with a student_ids part where
     * uploadPic sends user_id and children_id.
     */
    @Multipart
    @POST("/V2.16.1/ddMessageAdd?app=true")
    Call<ResponseBody> addDdMessage(@Header(value = "AUTH") String TOKEN,
                                    @Part("action") RequestBody action,
                                    @Part("date") RequestBody date,
                                    @Part("type_id") RequestBody type_id,
                                    @Part("student_ids") RequestBody student_ids,
                                    @Part("description") RequestBody description,
                                    @Part MultipartBody.Part file
    );

    /**
     * The part passed as type fills the category_id form field; the file part is prebuilt by the
     * caller.
     */
    @Multipart
    @POST("/V2.16.1/uploadgalleryimagesapi?app=true")
    Call<ResponseBody> uploadGallary(@Header("AUTH") String AUTH, @Part("category_id") RequestBody type, @Part MultipartBody.Part file);

    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> getStudentSearchByDivisionAndName(@Header("AUTH") String AUTH,
                                                         @Query("standard") String standard,
                                                         @Query("division") String division,
                                                         @Query("first_name") String first_name
    );

    /**
     * Same path and parameter shape as getDdMessage, so the two build identical requests.
     */
    @POST("/V2.16.1/ddMessage?app=true")
    Call<ResponseBody> performDdMessageQueries(@Header(value = "AUTH") String AUTH,
                                               @Body RequestBody body,
                                               @Query("page_no") int page_no
    );

    /**
     * A POST with no body parameter, so Retrofit sends an empty body. It carries both the AUTH and
     * app_name headers and a staging flag taken from create_type.
     */
    @POST("/V2.16.1/munimjiStudentRenewalDetails?app=true")
    Call<ResponseBody> postDetailsToDownload(@Header(value = "AUTH") String TOKEN, @Header("app_name") String app_name, @Query("staging") boolean create_type);


    @GET("/V2.16.1/feedback?app=true")
    Call<ResponseBody> getFeedback(@Header("AUTH") String AUTH);


    /**
     * getWeeklyTtForStaff adds an is_weekly flag to the same path.
     */
    @GET("/V2.16.1/ttForStaff?app=true")
    Call<ResponseBody> getTtForStaff(@Header("AUTH") String AUTH, @Query("date") String date);

    @GET("/V2.16.1/getIndividualFeedback/{id}?app=true")
    Call<ResponseBody> getIndividualFeedback(@Header("AUTH") String AUTH, @Path("id") String id);

    @PUT("/V2.16.1/updateWork/{homework_id}?app=true")
    Call<ResponseBody> updateWork(@Header("AUTH") String AUTH, @Path("homework_id") String homeworkId, @Body RequestBody body);

    /**
     * Takes no arguments and sends no header.
     */
    @GET("/V2.16.1/getSampleQuiz?app=true")
    Call<ResponseBody> getSampleQuiz();

    @GET("/V2.16.1/getquiz?app=true")
    Call<ResponseBody> getAllQuiz(@Header(value = "AUTH") String TOKEN);

    /**
     * Same getquiz path as getAllQuiz with a user_id filter added; a null userId makes the two
     * identical.
     */
    @GET("/V2.16.1/getquiz?app=true")
    Call<ResponseBody> getUserQuizzes(@Header(value = "AUTH") String TOKEN, @Query("user_id") String userId);

    /**
     * Ending the session is a POST whose body the caller builds.
     */
    @POST("/V2.16.1/logout?app=true")
    Call<ResponseBody> postLogOutUser(@Header(value = "AUTH") String AUTH,
                                      @Body RequestBody body);

    @POST("/V2.16.1/createWork?app=true")
    Call<ResponseBody> onAddWork(@Header("AUTH") String AUTH,
                                 @Body RequestBody body
    );

    @GET("/V2.16.1/leavelistingapp?app=true")
    Call<ResponseBody> getLeaveListing(@Header("AUTH") String AUTH, @Query("standard") String standard, @Query("division") String division
    );

    /**
     * The quiz id fills the DELETE path and must not be null.
     */
    @DELETE("/V2.16.1/deletequiz/{id}?app=true")
    Call<ResponseBody> deleteQuiz(@Header(value = "AUTH") String AUTH,
                                  @Path("id") String id
    );

    @POST("/V2.16.1/todo?app=true")
    Call<ResponseBody> postToDo(@Header("AUTH") String TOKEN, @Body RequestBody requestBody);

    /**
     * Sends both the app_name and AUTH headers; either is omitted if null.
     */
    @POST("/V2.16.1/AdRemoveUpdateTransaction?app=true")
    Call<ResponseBody> postAddRemoveTransaction(@Header("app_name") String app_name, @Header(value = "AUTH") String TOKEN, @Body RequestBody body);

    @GET("/V2.16.1/resultBystudentid?app=true")
    Call<ResponseBody> getResultAccordingToStudents(@Header("AUTH") String AUTH, @Query("user_id") String user_id);

    @POST("/V2.16.1/notificationduedatemiss?app=true")
    Call<ResponseBody> postNotificationDueDateMiss(@Header("AUTH") String AUTH, @Body RequestBody requestBody);

    @POST("/V2.16.1/getinstallmentsbyclass?app=true")
    Call<ResponseBody> getinstallmentsById(@Header("AUTH") String TOKEN, @Body RequestBody body);

    @POST("/V2.16.1/getpayableamount?app=true")
    Call<ResponseBody> onPostPayableAmountCall(@Header("AUTH") String AUTH, @Body RequestBody requestBody);

    @GET("/V2.16.1/routelist?app=true")
    Call<ResponseBody> getRouteList(@Header("AUTH") String AUTH);

    /**
     * Uses the attendances path with only an id, unlike
     * getAttendanceFromAttendanceDateAndStudentId.
     */
    @GET("/V2.16.1/attendances?app=true")
    Call<ResponseBody> getAttendanceTwo(@Header("AUTH") String AUTH, @Query("id") String id);

    @GET("/V2.16.1/routedetailsforstudent/{userID}?app=true")
    Call<ResponseBody> getRouteDetailStudent(@Header("AUTH") String AUTH, @Path("userID") String userID);

    @POST("/V2.16.1/deletegalleryimageapi?app=true")
    Call<ResponseBody> deleteGalleryImages(@Header("AUTH") String TOKEN, @Body RequestBody requestBody);

    /**
     * Page_no is an int and always sent.
     */
    @GET("/V2.16.1/getnotificationinfinitead?app=true")
    Call<ResponseBody> getMsgNotificationInfiniteAd(@Header("AUTH") String TOKEN, @Query("page_no") int Page_no);

    @GET("/V2.16.1/getannouncemendetailbyid?app=true")
    Call<ResponseBody> getAnnouncementDetailById(@Header("AUTH") String AUTH, @Query("id") String id);

    @POST("/V2.16.1/followUpApi?app=true")
    Call<ResponseBody> followUpApi(@Header(value = "AUTH") String TOKEN, @Body RequestBody requestBody);

    @GET("/V2.16.1/getlistingapp?app=true")
    Call<ResponseBody> listingApp(@Header("AUTH") String AUTH, @Query("user_id") String user_id);

    /**
     * The int named create_type fills page_no.
     */
    @POST("/V2.16.1/getSyllabusListAPI?app=true")
    Call<ResponseBody> getSyllabusListApi(@Header(value = "AUTH") String TOKEN, @Body RequestBody requestBody, @Query("page_no") int create_type);

    @POST("/V2.16.1/forgotpassword?app=true")
    Call<ResponseBody> forgotpassword(@Header(value = "AUTH") String AUTH,
                                      @Body RequestBody body
    );

    @POST("/V2.16.1/getStudentAssignmentListAPI?app=true")
    Call<ResponseBody> onGetAssignmentList(@Header(value = "AUTH") String AUTH,
                                           @Body RequestBody body,
                                           @Query("page_no") int page_no
    );

    /**
     * The id passed as parentId fills the {id} segment; the password data goes in the PUT body.
     */
    @PUT("/V2.16.1/changePassword/{id}?app=true")
    Call<ResponseBody> putChangePass(@Header("AUTH") String AUTH, @Path("id") String parentId, @Body RequestBody body);

    @GET("/V2.16.1/examinations?app=true")
    Call<ResponseBody> getExamswithId(@Header(value = "AUTH") String TOKEN, @Query("id") String createType);

    /**
     * Same ddMessageAdd form as addDdMessage but with user_id and a children_id part taken from
     * createType. Null parts are skipped.
     */
    @Multipart
    @POST("/V2.16.1/ddMessageAdd?app=true")
    Call<ResponseBody> uploadPic(@Header(value = "AUTH") String TOKEN,
                                 @Part("action") RequestBody action,
                                 @Part("user_id") RequestBody user_id,
                                 @Part("date") RequestBody date,
                                 @Part("type_id") RequestBody type_id,
                                 @Part("description") RequestBody description,
                                 @Part("children_id") RequestBody createType,
                                 @Part MultipartBody.Part file
    );

    /**
     * The argument named getParentPpi fills the standard query key.
     */
    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> getStudentRelatedData(@Header(value = "AUTH") String TOKEN,
                                             @Query("standard") String getParentPpi
    );

    /**
     * The int named getStudentId fills page_no, not a student key.
     */
    @POST("/V2.16.1/ddMessage?app=true")
    Call<ResponseBody> getDdMessage(@Header(value = "AUTH") String TOKEN,
                                    @Body RequestBody body,
                                    @Query("page_no") int getStudentId
    );


    /**
     * The value passed as fakeHomework_id fills the {period_id} segment of the deleteWork path.
     */
    @DELETE("/V2.16.1/deleteWork/{period_id}?app=true")
    Call<ResponseBody> deleteHomework(@Header("AUTH") String AUTH, @Path("period_id") String fakeHomework_id);

    @POST("/V2.16.1/getStudentSyllabusListAPI?app=true")
    Call<ResponseBody> postSyllabusList(@Header(value = "AUTH") String TOKEN, @Body RequestBody requestBody, @Query("page_no") int create_type);

    @POST("/V2.16.1/addResponse?app=true")
    Call<ResponseBody> postSurveyInfo(@Header(value = "AUTH") String AUTH,
                                      @Body RequestBody body
    );

    /**
     * listRollno without period_id; the value named createType fills attendance_date.
     */
    @GET("/V2.16.1/listRollno?app=true")
    Call<ResponseBody> getattendanceListwithId(@Header(value = "AUTH") String TOKEN, @Query("division") String division, @Query("standard") String standard, @Query("attendance_date") String createType);

    /**
     * Carries AUTH and app_name headers plus a body; either header is left out when null.
     */
    @POST("/V2.16.1/munimjiStudentRenewalDetailsUpdate?app=true")
    Call<ResponseBody> updateStatusAts(@Header("AUTH") String AUTH, @Header("app_name") String app_name, @Body RequestBody requestBody);

    /**
     * Seven named parts plus an optional file; any null part is omitted from the form.
     */
    @Multipart
    @POST("/V2.16.1/studentUpdateApi?app=true")
    Call<ResponseBody> postUpdateDetails(@Header("AUTH") String AUTH,
                                         @Part("user_id") RequestBody userId,
                                         @Part("email") RequestBody email,
                                         @Part("phone_no") RequestBody phone_no,
                                         @Part("gender") RequestBody gender,
                                         @Part("address_line_1") RequestBody address_line_1,
                                         @Part("user_name") RequestBody userName,
                                         @Part MultipartBody.Part file);

    @GET("/V2.16.1/staffrights_app/{user_id}?app=true")
    Call<ResponseBody> getStaffLeaveRights(@Header(value = "AUTH") String TOKEN, @Path("user_id") String user_id);

    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> getStudentSearchWithId(@Header("AUTH") String TOKEN, @Query("parent_id") String parent_id);

    @GET("/V2.16.1/getStaffListAPI?app=true")
    Call<ResponseBody> getAllStaff(@Header("AUTH") String AUTH);

    @GET("/V2.16.1/todo?app=true")
    Call<ResponseBody> getToDoList(@Header("AUTH") String AUTH, @Query("reminder_date") String reminder_date);

    @POST("/V2.16.1/subtopic?app=true")
    Call<ResponseBody> listSubTopics(@Header("AUTH") String AUTH, @Body RequestBody body, @Query("page_no") int page_no);

    @POST("/V2.16.1/updateadviewstate?app=true")
    Call<ResponseBody> updateadviewstate(@Header(value = "AUTH") String TOKEN, @Body RequestBody body);

    /**
     * Same request as postContentDetails; create_type fills page_no.
     */
    @POST("/V2.16.1/contentdetails?app=true")
    Call<ResponseBody> onContentDetailsSubmit(@Header(value = "AUTH") String TOKEN, @Body RequestBody body, @Query("page_no") int create_type);

    /**
     * studentFeedback is also the target of sendFeedback and postStudentFeedback, which send no
     * page_no.
     */
    @POST("/V2.16.1/studentFeedback?app=true")
    Call<ResponseBody> gettingFeedbackDetails(@Header(value = "AUTH") String AUTH,
                                              @Body RequestBody body,
                                              @Query("page_no") int create_type
    );

    @POST("/V2.16.1/clickAd?app=true")
    Call<ResponseBody> clickAd(@Header(value = "AUTH") String AUTH, @Body RequestBody body);

    @POST("/V2.16.1/getsinglequizscore?app=true")
    Call<ResponseBody> getSingleQuizScore(@Header(value = "AUTH") String AUTH, @Body RequestBody body);

    @POST("/V2.16.1/leavetype?app=true")
    Call<ResponseBody> getLeaveType(@Header(value = "AUTH") String AUTH, @Body RequestBody body);

    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> getStudentSearchByDivision(@Header("AUTH") String AUTH, @Query("standard") String standard, @Query("division") String division);

    @GET("/V2.16.1/ttForAdmin?app=true")
    Call<ResponseBody> getTtForAdmin(@Header("AUTH") String AUTH, @Query("date") String date, @Query("standard") String standard, @Query("division") String division);

    @GET("/V2.16.1/ttForStaff?app=true")
    Call<ResponseBody> getWeeklyTtForStaff(@Header("AUTH") String AUTH, @Query("date") String date, @Query("is_weekly") boolean is_weekly);

    /**
     * No header is sent; only the body reaches the server.
     */
    @POST("/V2.16.1/saveinfo?app=true")
    Call<ResponseBody> saveInfo(@Body RequestBody body);

    /**
     * GET on galleryimage with an int cat_id; getImageGalary POSTs a body to the same path.
     */
    @GET("/V2.16.1/galleryimage?app=true")
    Call<ResponseBody> getGalleryImages(@Header("AUTH") String AUTH, @Query("cat_id") int cat_id);

    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> getStudentSearchByStandardAndName(@Header("AUTH") String AUTH, @Query("standard") String standard, @Query("first_name") String first_name);

    @POST("/V2.16.1/suggestions?app=true")
    Call<ResponseBody> postSuggestion(@Header("AUTH") String AUTH, @Body RequestBody body);

    /**
     * The student id fills the path and the date is an optional query value.
     */
    @GET("/V2.16.1/ttForApp/{student_id}?app=true")
    Call<ResponseBody> getTtForApp(@Header("AUTH") String AUTH, @Path("student_id") String student_id, @Query("date") String date);

    @GET("/V2.16.1/studentlist/{parent_id}?app=true")
    Call<ResponseBody> getStudentList(@Header("AUTH") String AUTH, @Path("parent_id") String parent_id);

    @POST("/V2.16.1/deletetodo?app=true")
    Call<ResponseBody> deleteTodo(@Header("AUTH") String AUTH, @Body RequestBody body);

    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> getStudentSearchByUserId(@Header("AUTH") String AUTH, @Query("user_id") String user_id);

    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> getStudentSearchByFirstName(@Header("AUTH") String AUTH, @Query("first_name") String first_name);

    @POST("/V2.16.1/announcementmultiple?app=true")
    Call<ResponseBody> postAnnouncementMultiple(@Header("AUTH") String AUTH, @Body RequestBody body);

    @GET("/V2.16.1/todo?app=true")
    Call<ResponseBody> getReminderTodoList(@Header("AUTH") String AUTH, @Query("reminder_date") String reminder_date);

    /**
     * A null period_id leaves only app=true in the query.
     */
    @GET("/V2.16.1/periodInfoFromPeId?app=true")
    Call<ResponseBody> getPeriodInfoFromPeriodId(@Header("AUTH") String AUTH, @Query("period_id") String period_id);

    /**
     * Which items move is defined entirely by the body; the URL is fixed.
     */
    @POST("/V2.16.1/trash?app=true")
    Call<ResponseBody> moveToTrash(@Header("AUTH") String AUTH, @Body RequestBody body);


}
