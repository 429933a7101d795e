/*
 * Spring MVC controller under /mysql that renders admin views, serves paged DataTables JSON
 * through MyBatis-Plus services, manages users and roles, and produces a subsidy spreadsheet
 * export. Each datatable handler turns the posted DataTable paging fields into a Page, adds
 * optional like filters from the search[value] parameter, and copies the page's records and total
 * back onto the same DataTable object it returns. The nrmv_hn table joins device-to-city entries
 * from four Redis hashes with per-group transfer statistics from the database. The subsidy export
 * resolves the caller from a JWT, then on a background thread reads device ids from an uploaded
 * workbook, merges database totals with real-time JSON held in Redis, writes an .xlsx file, mails
 * it to the caller and deletes the file.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.liaochong.myexcel.core.DefaultExcelBuilder;
import com.github.liaochong.myexcel.core.SaxExcelReader;
import com.github.liaochong.myexcel.utils.FileExportUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

import uml.tech.bigdata.bigdatasupportplatform.constant.HbaseConstant;
import uml.tech.bigdata.bigdatasupportplatform.constant.RedisConstant;
import uml.tech.bigdata.bigdatasupportplatform.mapper.NrmvSubsidyMapper;
import uml.tech.bigdata.bigdatasupportplatform.mapper.RoleMapper;
import uml.tech.bigdata.bigdatasupportplatform.mapper.UserMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.datatable.DataTable;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.BusinessInfo;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.DidTotalData;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.HnTransferWorkStatistic;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.NrmvBusinessInfo;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.NrmvWork;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Role;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;
import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;
import uml.tech.bigdata.bigdatasupportplatform.service.BusinessInfoService;
import uml.tech.bigdata.bigdatasupportplatform.service.NrmvBusinessInfoService;
import uml.tech.bigdata.bigdatasupportplatform.service.NrmvWorkService;
import uml.tech.bigdata.bigdatasupportplatform.service.ResourceService;
import uml.tech.bigdata.bigdatasupportplatform.service.RoleResourceService;
import uml.tech.bigdata.bigdatasupportplatform.service.RoleService;
import uml.tech.bigdata.bigdatasupportplatform.service.UserService;
import uml.tech.bigdata.bigdatasupportplatform.util.JwtUtil;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkmail.MailSdk;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Controller
@RequestMapping("/mysql")
@CrossOrigin
public class MySqlController {

    final JwtUtil jwtUtil;
    final RoleService roleService;
    final ResourceService resourceService;
    final ObjectMapper objectMapper;
    final ProtocolSdk protocolSdk;
    final RoleResourceService roleResourceService;
    final RoleMapper roleMapper;
    final UserService userService;
    final UserMapper userMapper;
    final NrmvBusinessInfoService nrmvBusinessInfoService;
    final BusinessInfoService businessInfoService;
    final NrmvWorkService nrmvWorkService;
    final StringRedisTemplateExt stringRedisTemplateExt;
    final HashOperations<String,String,String> hashOperations;
    final MailSdk mailSdk;
    final NrmvSubsidyMapper nrmvSubsidyMapper;

    public MySqlController(JwtUtil jwtUtil, RoleService roleService, ResourceService resourceService, ObjectMapper objectMapper, ProtocolSdk protocolSdk, RoleResourceService roleResourceService, RoleMapper roleMapper, UserService userService, UserMapper userMapper, NrmvBusinessInfoService nrmvBusinessInfoService, BusinessInfoService businessInfoService, NrmvWorkService nrmvWorkService, StringRedisTemplateExt stringRedisTemplateExt, MailSdk mailSdk, NrmvSubsidyMapper nrmvSubsidyMapper) {
        this.jwtUtil = jwtUtil;
        this.roleService = roleService;
        this.resourceService = resourceService;
        this.objectMapper = objectMapper;
        this.protocolSdk = protocolSdk;
        this.roleResourceService = roleResourceService;
        this.roleMapper = roleMapper;
        this.userService = userService;
        this.userMapper = userMapper;
        this.nrmvBusinessInfoService = nrmvBusinessInfoService;
        this.businessInfoService = businessInfoService;
        this.nrmvWorkService = nrmvWorkService;
        this.stringRedisTemplateExt = stringRedisTemplateExt;
        // Hash operations are taken once from the Redis template and reused by the nrmv_hn handler
        // to read whole hashes.
        this.hashOperations=stringRedisTemplateExt.opsForHash();
        this.mailSdk = mailSdk;
        this.nrmvSubsidyMapper = nrmvSubsidyMapper;
    }

    /**
     * Logger shared by the error paths and by the background export task.
     */
    Log log = LogFactory.get();

    /**
     * Generic page route: the path segment becomes the view name under mysql/, and the optional
     * did request parameter is exposed to the view. Literal routes below such as /page/nrmv_work
     * and /page/user_info are matched in preference to this pattern.
     */
    @GetMapping("/page/{path}")
    public ModelAndView page(@PathVariable("path") String path, Model model,String did) {
        model.addAttribute("did", did);
        return new ModelAndView("mysql/" + path, model.asMap());
    }

    @GetMapping("/page/nrmv_work")
    public ModelAndView page_nrmv_work(Model model) {
        return new ModelAndView("mysql/nrmv_work", model.asMap());
    }

    @PostMapping("/datatable/nrmv_work")
    @ResponseBody
    public DataTable<List<NrmvWork>> datatable_nrmv_work(DataTable dataTable, @RequestParam("search[value]") String q) {
        // The Page is built from the page number and length carried by the DataTable parameters;
        // the service's page call fills in both the records and the total row count copied back
        // below.
        Page<NrmvWork> page = new Page(dataTable.getPageNum(), dataTable.getLength());
        LambdaQueryWrapper<NrmvWork> queryWrappers = Wrappers.lambdaQuery();
        // Most recent job end time comes first; a non-blank search narrows the rows to those whose
        // did contains the text, and a blank one leaves them unfiltered.
        queryWrappers.orderByDesc(NrmvWork::getJobEndTime);
        if (StrUtil.isNotBlank(q)) {
            queryWrappers.like(NrmvWork::getDid, q);
        }
        nrmvWorkService.page(page, queryWrappers);
        dataTable.setData(page.getRecords());
        dataTable.setRecordsTotal(page.getTotal());
        return dataTable;
    }

    /**
     * The view name is mysql/ plus the prefix plus _business_info, e.g. /page/ne_business_info
     * renders mysql/ne_business_info.
     */
    @GetMapping("/page/{business}_business_info")
    public ModelAndView page_business_info(@PathVariable("business") String business, Model model) {
        return new ModelAndView("mysql/" + business + "_business_info", model.asMap());
    }

    @PostMapping("/datatable/ne_business_info")
    @ResponseBody
    public DataTable<List<BusinessInfo>> datatable_ne_business_info(DataTable dataTable, @RequestParam("search[value]") String q) {
        Page<BusinessInfo> page = new Page(dataTable.getPageNum(), dataTable.getLength());
        LambdaQueryWrapper<BusinessInfo> queryWrappers = Wrappers.lambdaQuery();
        // A non-blank search matches rows where any one of did, lpn, vin, groupName or groupPath
        // contains the text, because each like is joined with or(). A blank search leaves the
        // query unfiltered.
        if (StrUtil.isNotBlank(q)) {
            queryWrappers
                    .like(BusinessInfo::getDid, q)
                    .or()
                    .like(BusinessInfo::getLpn, q)
                    .or()
                    .like(BusinessInfo::getVin, q)
                    .or()
                    .like(BusinessInfo::getGroupName, q)
                    .or()
                    .like(BusinessInfo::getGroupPath, q);
        }
        businessInfoService.page(page, queryWrappers);
        dataTable.setData(page.getRecords());
        dataTable.setRecordsTotal(page.getTotal());
        return dataTable;
    }

    @PostMapping("/datatable/nrmv_business_info")
    @ResponseBody
    public DataTable<List<NrmvBusinessInfo>> datatable_nrmv_business_info(DataTable dataTable, @RequestParam("search[value]") String q) {
        Page<NrmvBusinessInfo> page = new Page(dataTable.getPageNum(), dataTable.getLength());
        LambdaQueryWrapper<NrmvBusinessInfo> queryWrappers = Wrappers.lambdaQuery();
        // Same any-field substring search as the ne table, with vid added to the searched fields.
        if (StrUtil.isNotBlank(q)) {
            queryWrappers
                    .like(NrmvBusinessInfo::getDid, q)
                    .or()
                    .like(NrmvBusinessInfo::getLpn, q)
                    .or()
                    .like(NrmvBusinessInfo::getVin, q)
                    .or()
                    .like(NrmvBusinessInfo::getVid, q)
                    .or()
                    .like(NrmvBusinessInfo::getGroupName, q)
                    .or()
                    .like(NrmvBusinessInfo::getGroupPath, q);
        }
        nrmvBusinessInfoService.page(page, queryWrappers);
        dataTable.setData(page.getRecords());
        dataTable.setRecordsTotal(page.getTotal());
        return dataTable;
    }

    @GetMapping("/page/user_info")
    public ModelAndView page_user_info(Model model) {
        // The full role list is put in the model for the view.
        model.addAttribute("roles", roleService.list());
        return new ModelAndView("mysql/user_info", model.asMap());
    }

    @GetMapping("/page/user_list")
    public ModelAndView page_user_list(Model model) {
        model.addAttribute("roles", roleService.list());
        return new ModelAndView("mysql/user_list", model.asMap());
    }

    @GetMapping("/page/role_list")
    public ModelAndView page_role_list(Model model) {
        try {
            // The resource list reaches the view as a JSON string; if serialization fails the
            // error is only logged and the view renders without menuList.
            model.addAttribute("menuList", objectMapper.writeValueAsString(resourceService.list()));
        } catch (JsonProcessingException e) {
            log.error(e);
        }
        return new ModelAndView("mysql/role_list", model.asMap());
    }

    @PostMapping("/datatable/role_list")
    @ResponseBody
    public DataTable<List<Role>> datatable_role(DataTable dataTable, @RequestParam("search[value]") String q) {
        Page<Role> page = new Page(dataTable.getPageNum(), dataTable.getLength());
        LambdaQueryWrapper<Role> queryWrappers = Wrappers.lambdaQuery();
        if (StrUtil.isNotBlank(q)) {
            // Role search is a substring match on the name only.
            queryWrappers.like(Role::getName, q);
        }
        roleService.page(page, queryWrappers);
        dataTable.setData(page.getRecords());
        dataTable.setRecordsTotal(page.getTotal());
        return dataTable;
    }

    @PostMapping("/datatable/user_list")
    @ResponseBody
    public DataTable<List<User>> datatable_user(DataTable dataTable, @RequestParam("search[value]") String q) {
        Page<User> page = new Page(dataTable.getPageNum(), dataTable.getLength());
        LambdaQueryWrapper<User> queryWrappers = Wrappers.lambdaQuery();
        if (StrUtil.isNotBlank(q)) {
            // Users match when either the name or the email contains the search text.
            queryWrappers
                    .like(User::getName, q)
                    .or()
                    .like(User::getEmail, q);
        }
        userService.page(page, queryWrappers);
        // Each user on the current page costs one extra getRoles query; role names are joined with
        // commas, e.g. roles admin and ops give "admin,ops". Users with no roles are left without
        // roleNames set here.
        List<User> datas = page.getRecords();
        for (User user : datas) {
            List<Role> roles = userMapper.getRoles(user.getId());
            if (CollUtil.isNotEmpty(roles)) {
                List<String> roleNames = new ArrayList<>();
                for (Role role : roles) {
                    roleNames.add(role.getName());
                }
                user.setRoleNames(CollUtil.join(roleNames, ","));
            }
        }

        dataTable.setData(datas);
        dataTable.setRecordsTotal(page.getTotal());
        return dataTable;
    }

    @PostMapping("/role/add")
    @ResponseBody
    public Result role_add(Role role, String resourceIds) {
        Result result = new Result();
        roleService.saveCascadeResource(role, resourceIds);
        return result;
    }

    @PostMapping("/user/add")
    @ResponseBody
    public Result user_add(User user, String roleId) {
        // Failures set status 1000. A message naming the unique_bigdata_user constraint is
        // reported as the fixed text 邮箱已存在！ (email already exists), while any other exception is
        // logged and its own message returned.
        Result result = new Result();
        try {
            userService.saveCascadeRole(user, roleId);
        } catch (Exception e) {
            result.setStatus(1000);
            if (e.getMessage().contains("unique_bigdata_user")) {
                result.setMessage("邮箱已存在！");
            } else {
                log.warn(e);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    @PostMapping("/role/del")
    @ResponseBody
    public Result role_del(String id) {
        Result result = new Result();
        roleService.delCascadeById(id);
        return result;
    }

    @PostMapping("/user/del")
    @ResponseBody
    public Result user_del(String id) {
        Result result = new Result();
        userService.delCascadeById(id);
        return result;
    }

    @PostMapping("/role/edit")
    @ResponseBody
    public Result role_edit(Role role, String resourceIds) {
        Result result = new Result();
        roleService.editCascadeResource(role, resourceIds);
        return result;
    }

    @PostMapping("/user/edit")
    @ResponseBody
    public Result user_edit(User user, String roleId) {
        // Same error mapping as user_add, applied to editCascadeRole.
        Result result = new Result();
        try {
            userService.editCascadeRole(user, roleId);
        } catch (Exception e) {
            result.setStatus(1000);
            if (e.getMessage().contains("unique_bigdata_user")) {
                result.setMessage("邮箱已存在！");
            } else {
                log.warn(e);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    @PostMapping("/user/update")
    @ResponseBody
    public Result user_update(User user) {
        Result result = new Result();
        // Only password and name are taken from the request; the stored row is loaded by id so its
        // other columns keep their saved values.
        User oldUser = userService.getById(user.getId());
        // A blank password leaves the stored value unchanged; otherwise the new password is stored
        // as its MD5 hex digest.
        if (StrUtil.isNotBlank(user.getPassword())) {
            oldUser.setPassword(SecureUtil.md5(user.getPassword()));
        }
        oldUser.setName(user.getName());
        userService.updateById(oldUser);
        return result;
    }

    @PostMapping("/data/role/get")
    @ResponseBody
    public Result data_role(String id) {
        Result result = new Result();
        Map<String, Object> m = new HashMap<>();
        // The role is looked up by id and its own id then loads the linked resources; both go back
        // in data under the keys role and resources.
        Role role = roleService.getOne(Wrappers.lambdaQuery(Role.class).eq(Role::getId, id));
        m.put("role", role);
        m.put("resources", roleMapper.getResources(role.getId()));
        result.setData(m);
        return result;
    }

    @PostMapping("/data/user/get")
    @ResponseBody
    public Result data_user(String id) {
        Result result = new Result();
        Map<String, Object> m = new HashMap<>();
        // Same shape as data_role: the user and its roles go back under the keys user and roles.
        User user = userService.getOne(Wrappers.lambdaQuery(User.class).eq(User::getId, id));
        m.put("user", user);
        m.put("roles", userMapper.getRoles(user.getId()));
        result.setData(m);
        return result;
    }

    @GetMapping("/page/nrmv_hn")
    public ModelAndView page_nrmv_hn(Model model){
        return new ModelAndView("mysql/nrmv_hn",model.asMap());
    }

    @PostMapping("/datatable/nrmv_hn")
    @ResponseBody
    public DataTable<List<HnTransferWorkStatistic>> datatable_nrmv_hn(DataTable dataTable,@RequestParam("search[value]") String q){
        // Keys of these hashes are used as device ids and values as city names in the grouping
        // below.
        Map<String, String> provinceInfos = hashOperations.entries(RedisConstant.HN_PROVINCE);
       Map<String, String> xiangshuInfos = hashOperations.entries(RedisConstant.HN_XIANGSHU);
       Map<String, String> huidaInfos = hashOperations.entries(RedisConstant.HN_HUIDA);
       Map<String, String> paideInfos = hashOperations.entries(RedisConstant.HN_PAIDE);

       // putAll merges the four hashes into the first map, so for a device present in several
       // hashes the later source wins: paide over huida over xiangshu over province.
       provinceInfos.putAll(xiangshuInfos);
       provinceInfos.putAll(huidaInfos);
       provinceInfos.putAll(paideInfos);

       // Devices are grouped by city, e.g. {d1:A, d2:A, d3:B} gives A:[d1,d2] and B:[d3], so
       // selectTransfer runs once per city.
       Map<String,List<Map.Entry<String, String>>> collect = provinceInfos.entrySet().stream().collect(Collectors.groupingBy(c -> c.getValue()));
       List<HnTransferWorkStatistic> allWorkStatistics = new ArrayList<HnTransferWorkStatistic>();
       collect.forEach((k,v) ->{
           List<String> dids = new ArrayList<>();
           v.forEach(entry -> dids.add(entry.getKey()));
           List<HnTransferWorkStatistic> nrmvWorks = nrmvWorkService.selectTransfer(dids);
           nrmvWorks.forEach(workStatistic ->{
               workStatistic.setCity(k);
               // Job type and equipment are stringified before the lookup, so a null value becomes
               // "null" and falls through to 其它.
               workStatistic.setHnJobType(getHnJobType(String.valueOf(workStatistic.getJobType()),String.valueOf(workStatistic.getJobEquipment())));
           });
           allWorkStatistics.addAll(nrmvWorks);
       });
       // The search text and paging values are not applied here; every row is returned and the
       // total equals the list size.
       dataTable.setData(allWorkStatistics);
       dataTable.setRecordsTotal((long) allWorkStatistics.size());
       return dataTable;
    }

    /**
     *导出数据补贴文件，支持异步执行
     */
    @PostMapping("/page/nrmv_subsidy_export")
    public ModelAndView page_nrmv_subsidy_export(Model model, @RequestParam(value="jws",required=true) String jws, @RequestParam(name="file",required=false) MultipartFile file){
        // The JWT is resolved to a user before any work starts; if that throws, status 10000 and
        // the exception message are shown and no export is scheduled. On success the page returns
        // at once with status 0 while the export runs on a background thread via
        // ThreadUtil.execute, whose failures are only logged.
        try {
            User user = jwtUtil.getUser(jws);
            model.addAttribute("status",0);
            model.addAttribute("message",StrUtil.format("正在导出，请留意 [{}] 的邮件通知",user.getEmail()));

            //申请异步线程，用于执行文件导出
            ThreadUtil.execute(() -> {
                try {
                    exportSubsidyFile(file, user);
                } catch (Exception e) {
                    log.error(e);
                }
            });
        } catch (Exception e) {
            log.error(e);
            model.addAttribute("status",10000);
            model.addAttribute("message",e.getMessage());
        }
        return new ModelAndView("mysql/nrmv_subsidy_export",model.asMap());
    }

    /**
     * 批量导出数据补贴文件
     */
    private void exportSubsidyFile(MultipartFile file, User user) throws IOException,RuntimeException{
        // A missing or empty upload ends the export without reading anything and without sending a
        // mail.
        String exportName="非道路-数据补贴统计批量导出";
        if (!(file == null || file.isEmpty())){
            // Rows of the first sheet are read as maps, row 0 is skipped as the header, and the
            // first value of each remaining row is taken as a device id.
            List<String> didList = SaxExcelReader.of(Map.class)
                    .sheet(0)
                    .rowFilter(row -> row.getRowNum() > 0)
                    .read(file.getInputStream())
                    .stream()
                    .map(map -> map.values().iterator().next().toString())
                    .collect(Collectors.toList());

            // An upload with no data rows mails the user a notice and then throws, which the
            // background task logs.
            if (!CollUtil.isNotEmpty(didList)){
                mailSdk.sendMail(Arrays.asList(user.getEmail()), "非道路-批量导出文件内容设备号列表为空", "请再次查看上传文件！请严格按照模板文件上传.",false);
                throw new RuntimeException("批量导出文件内容设备号列表为空");
            }

            queryAndSaveMessage(exportName, didList, user);
        }
    }

    /**
     * 核心方法:批量查询各个设备号的数据补贴相关信息,导出为Excel文件并通过邮件发送给用户
     */
    private void queryAndSaveMessage(String exportName, List<String> didList, User user) throws IOException {
        //step1:信息获取&数据封装
        int batch=500;
        // Redis keys are fetched in batches of 500; size is captured now because didList is
        // cleared before the final log.
        int size = didList.size();
        log.info("非道路-数据补贴统计批量导出开始,总计导出设备数:{}",size);
        //1.1 初始化信息封装&格式转换时的实体
        List<Map> dataList = new ArrayList(size);
        // A LinkedHashMap keeps the column order did, the four HbaseConstant fields, then
        // totalData; keys are the row fields and values become the column titles.
        Map<String, String> titleMap = new LinkedHashMap<>();
        titleMap.put("did","did");
        titleMap.put(HbaseConstant.TIME,HbaseConstant.TIME);
        titleMap.put(HbaseConstant.K2602,HbaseConstant.K2602);
        titleMap.put(HbaseConstant.K2603,HbaseConstant.K2603);
        titleMap.put(HbaseConstant.GPS_TIME,HbaseConstant.GPS_TIME);
        //1.2 将titlemap中的缩写英文转换为具体中文
        for (Map.Entry<String, String> entry : titleMap.entrySet()) {
            String key = entry.getKey();
            // Each title becomes the key followed by protocolSdk.getCn(key) in parentheses;
            // totalData is added after this loop so it keeps its fixed title.
            entry.setValue(StrUtil.format("{}({})",key,protocolSdk.getCn(key)));
        }
        titleMap.put("totalData","totalData(累计去重后数据(条))");

        //1.3 批量查询后台数据库累计去重后数据(条)
        List<DidTotalData> didTotalDatalist = nrmvSubsidyMapper.selectTotalDataByDids(didList);
        // Devices absent from the query result get a total of 0 when rows are built.
        Map<String, Integer> totalDataMap = new HashMap<>();
        if (CollUtil.isNotEmpty(didTotalDatalist)){
            didTotalDatalist.forEach(totaldata -> {
                totalDataMap.put(totaldata.getDid(),totaldata.getTotalData());
            });
        }

        //1.4 分批查询redis中的设备实时数据
        List<String> redisRealTimeKeyList=new ArrayList<>();
        // One real-time key per device, in upload order, built by
        // RedisConstant.formatNrmvRealTimeKey.
        for (String did : didList) {
            redisRealTimeKeyList.add(RedisConstant.formatNrmvRealTimeKey(did));
        }
        List<Map<String,String>> subsidyMessageMapList = new ArrayList<>();
        // CollUtil.split cuts the keys into lists of at most 500, e.g. 1200 keys give 500, 500 and
        // 200, one multiGet each. Missing keys yield null entries, which the blank check skips.
        CollUtil.split(redisRealTimeKeyList, batch).forEach(keys->{
            List<String> subsidyList = stringRedisTemplateExt.opsForValue().multiGet(keys);
            if (CollUtil.isNotEmpty(subsidyList)){
                for (String subsidy : subsidyList) {
                    if (StrUtil.isNotBlank(subsidy)){
                        try {
                            // Each value is parsed as a flat string map; a value that fails to
                            // parse is printed and dropped, so that device's Redis columns end up
                            // empty.
                            Map<String,String>  subsidyMessageMap = objectMapper.readValue(subsidy, new TypeReference<Map<String, String>>() {});
                            subsidyMessageMapList.add(subsidyMessageMap);
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        //1.5 具体信息封装
        for (String did : didList) {
            // Parsed entries no longer line up with didList because blanks and bad JSON were
            // skipped, so each device is matched by the did field inside the JSON.
            Map<String, String> tempMap =new HashMap<>(titleMap.size());
            //1.5.1 redis数据
            Map<String, String> subsidyMessageMap = new HashMap<>();
            // Every parsed entry is scanned for every device and the last match is kept; with no
            // match all Redis-backed columns become empty strings.
            for (Map<String, String> sub : subsidyMessageMapList) {
                if (did.equals(sub.getOrDefault("did",""))){
                    subsidyMessageMap=sub;
                }
            }
            for (String key : titleMap.keySet()) {
                tempMap.put(key,subsidyMessageMap.getOrDefault(key, ""));
            }
            //1.5.2 非redis数据
            tempMap.put("did",did);
            // did and totalData come from the upload and the database, overwriting any same-named
            // Redis fields.
            tempMap.put("totalData",totalDataMap.getOrDefault(did,0).toString());
            dataList.add(tempMap);
        }
        // Clearing the working lists drops their references before the workbook is built.
        didList.clear();
        redisRealTimeKeyList.clear();

        //step2:导出到本地文件,后进行邮件传输
        //2.1 格式转换
        Workbook workbook = DefaultExcelBuilder.of(Map.class)
                .titles(new ArrayList<>(titleMap.values()))
                .fieldDisplayOrder(new ArrayList<>(titleMap.keySet()))
                .build(dataList);
        // Titles supply the header row and fieldDisplayOrder the map keys read per row, both in
        // the LinkedHashMap order; the row maps are released once the workbook exists.
        dataList.clear();

        //2.2 导出到本地文件 文件名规范:{业务名称}_{IdUtil.fastSimpleUUID()}.xlsx
        File tempFile = new File(StrUtil.format("{}_{}.xlsx",exportName,IdUtil.fastSimpleUUID()));
        // The file is named exportName_<32-char UUID>.xlsx relative to the working directory; the
        // finally block deletes it whether export or mailing succeeds or throws, and any exception
        // still reaches the background task's logger.
        try {
            FileExportUtil.export(workbook, tempFile);

            //step3:调用邮箱sdk进行邮件推送(主题&内容&附件文件)
            mailSdk.sendMail(Arrays.asList(user.getEmail()),exportName,StrUtil.format("导出时间：{}", new DateTime().toString(DatePattern.NORM_DATETIME_FORMAT)),true,tempFile);
            log.info("非道路-数据补贴统计批量导出完成,总计导出设备数:{}",size);
        } finally {
            //step4:文件发送完毕本地文件删除（发送失败也删除）
            FileUtil.del(tempFile);
        }
    }

    /**
     * Maps job type and equipment codes to a label: type 3 with equipment 3 gives 插秧机, type 3 with
     * equipment 7 or 8 gives 抛秧机, and every other pair, including type 3 with other equipment,
     * gives 其它. Both arguments must be non-null since equals is called on them.
     */
    public String getHnJobType(String jobType,String jobEquipment){
        if(jobType.equals("3")){
            if(jobEquipment.equals("3")){
                return "插秧机";
            }
            if(jobEquipment.equals("7") || jobEquipment.equals("8")){
                return "抛秧机";
            }
        }
        return "其它";
    }
}
